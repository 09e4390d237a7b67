/*
 * Supplies the search configuration for file records to the shared specification base class. The
 * constructor hands over the user name, the search text and the field name "userName".
 * getConfigElements lists each searchable field with a source type and String as the second type.
 * SpecificationUtility.createPredicate chooses how to turn the search text into a condition for a
 * field by looking at that source type.
 */
package com.priroto.core.file;

import com.priroto.core.search.AbsractSpecification;
import com.priroto.core.search.SpecificationConfigElement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileSpecification extends AbsractSpecification {
    public FileSpecification(String userName, String searchString) {
        super(userName, searchString, "userName");
    }

    @Override
    protected List<SpecificationConfigElement> getConfigElements() {
        // The list is rebuilt on each call, so the order and contents come only from the entries
        // below.
        List<SpecificationConfigElement> list = new ArrayList<>();
        list.add (new SpecificationConfigElement (String.class, String.class, "userName"));
        list.add (new SpecificationConfigElement (String.class, String.class, "name"));
        list.add (new SpecificationConfigElement (String.class, String.class, "type"));
        list.add (new SpecificationConfigElement (String.class, String.class, "location"));
        list.add (new SpecificationConfigElement (Long.class, String.class, "id"));
        list.add (new SpecificationConfigElement (Long.class, String.class, "size"));
        // The Date builder in SpecificationUtility always formats createdAt and ignores the field
        // name it is given, so this entry matches on that column.
        list.add (new SpecificationConfigElement (Date.class, String.class, "createdAt"));
        // The Boolean builder parses the text with Boolean.parseBoolean, so any non-empty text
        // other than "true" (case ignored) searches for uploadStatus = false.
        list.add (new SpecificationConfigElement (Boolean.class, String.class, "uploadStatus"));
        list.add (new SpecificationConfigElement (String.class, String.class, "originalName"));
        list.add (new SpecificationConfigElement (String.class, String.class, "locationTypeString"));
        return list;
    }
}
