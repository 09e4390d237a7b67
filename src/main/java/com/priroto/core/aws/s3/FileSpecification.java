/*
 * Supplies the per-entity settings for the shared search builder in AbsractSpecification: the
 * constructor hands over the user name, the search text and the attribute name userName, and
 * getConfigElements lists which FileModel attributes the search covers along with their types.
 */
package com.priroto.core.aws.s3;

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
        // Builds a new list on each call. Every name matches a FileModel field; locationType is
        // left out while its derived text locationTypeString is in, and the Long, Date and Boolean
        // entries pair the attribute's own type with String.
        List<SpecificationConfigElement> list = new ArrayList<>();
        list.add(new SpecificationConfigElement(String.class, String.class, "userName"));
        list.add(new SpecificationConfigElement(String.class, String.class, "name"));
        list.add(new SpecificationConfigElement(String.class, String.class, "type"));
        list.add(new SpecificationConfigElement(String.class, String.class, "location"));
        list.add(new SpecificationConfigElement(Long.class, String.class, "id"));
        list.add(new SpecificationConfigElement(Long.class, String.class, "size"));
        list.add(new SpecificationConfigElement(Date.class, String.class, "createdAt"));
        list.add(new SpecificationConfigElement(Boolean.class, String.class, "uploadStatus"));
        list.add(new SpecificationConfigElement(String.class, String.class, "originalName"));
        list.add(new SpecificationConfigElement(String.class, String.class, "locationTypeString"));
        return list;
    }
}
