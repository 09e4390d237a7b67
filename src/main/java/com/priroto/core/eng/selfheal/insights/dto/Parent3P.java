/*
 * Parent3P pairs the name of a referencing parent with the version under which that parent
 * declares the child artifact. DependencyDto stores these as map values keyed by that same name.
 */
package com.priroto.core.eng.selfheal.insights.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

class Parent3P {

    //Convenience field for easy reference, without need to fetch it from map separately
    private String parent3P;
    private String child3PVersion;

    public Parent3P(String parent3p, String child3pVersion) {
        this.parent3P = parent3p;
        this.child3PVersion = child3pVersion;
    }

    public String getParent3P() {
        return parent3P;
    }

    public void setParent3P(String parent3p) {
        // The map key is fixed when the entry is added, so renaming an entry here does not move it
        // within DependencyDto's map.
        this.parent3P = parent3p;
    }

    public String getChild3PVersion() {
        return child3PVersion;
    }

    public void setChild3PVersion(String child3pVersion) {
        this.child3PVersion = child3pVersion;
    }

    @JsonIgnore
    public boolean isValidVersion() {
        // A whitespace-only version such as "  " counts as missing, just as null does.
        return (this.child3PVersion != null && this.child3PVersion.trim().length() > 0);
    }
}
