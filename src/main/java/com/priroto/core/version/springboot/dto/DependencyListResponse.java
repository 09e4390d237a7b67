/*
 * Splits dependencies into three buckets as they are added: flagged entries with a version,
 * flagged entries lacking one, and unflagged entries.
 */
package com.priroto.core.version.springboot.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DependencyListResponse implements Serializable {
    private List<DependencyDto> listFYI = new ArrayList<>();
    private List<DependencyDto> listAttention = new ArrayList<>();
    private List<DependencyDto> listManualReview = new ArrayList<>();

    public void add(DependencyDto dependency) {
        if(dependency.isNeedsAttention()) {
            // A null or blank version sends a flagged entry to manual review; for example, "  "
            // trims to length 0.
            if(dependency.getVersion() != null && dependency.getVersion().trim().length() != 0) {
                this.listAttention.add(dependency);
            } else {
                this.listManualReview.add(dependency);
            }
        } else {
            this.listFYI.add(dependency);
        }
    }

    /**
     * The getters return the live lists, so callers can change the buckets directly.
     */
    public List<DependencyDto> getListFYI() {
        return listFYI;
    }

    public List<DependencyDto> getListAttention() {
        return listAttention;
    }

    public List<DependencyDto> getListManualReview() {
        return listManualReview;
    }
}
