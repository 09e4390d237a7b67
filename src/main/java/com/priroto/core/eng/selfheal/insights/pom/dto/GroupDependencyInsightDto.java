/*
 * Holds the dependency insights for one Maven group id, with one entry per added Maven Dependency.
 * Each entry is built from that Dependency and the artifact id of the given Model. Groups order by
 * group id with nulls first, and sort() orders the entries inside a group.
 */
package com.priroto.core.eng.selfheal.insights.pom.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;

@Data
@NoArgsConstructor
public class GroupDependencyInsightDto implements Serializable, Comparable<GroupDependencyInsightDto> {

    private static final long serialVersionUID = 1L;

    private String groupId;

    private List<ArtifactDependencyInsightDto> artifactsList = new ArrayList<>();

    public GroupDependencyInsightDto(String groupId) {
        this.groupId = groupId;
    }

    /**
     * The model must be non-null. No check for duplicates is made, so adding the same dependency
     * twice gives two entries. Returns the entry it appended.
     */
    public ArtifactDependencyInsightDto addArtifact(Dependency dependency, Model model) {
        ArtifactDependencyInsightDto artifactDto = new ArtifactDependencyInsightDto(dependency, model.getArtifactId());
        artifactsList.add(artifactDto);
        return artifactDto;
    }

    public void sort() {
        // Sorts in place using ArtifactDependencyInsightDto's own compareTo.
        Collections.sort(artifactsList );
    }

    @JsonIgnore
    @Override
    public String toString() {
        // Only the group id is printed, so the artifact entries are left out.
        return "GroupDependencyInsightDto{" +
                "groupId='" + groupId + '\'' +
                '}';
    }

    // Null group ids sort first.
    @JsonIgnore
    @Override
    public int compareTo(GroupDependencyInsightDto dependencyDto) {
        if (groupId == null && dependencyDto.groupId == null) {
            return 0;
        }
        if (groupId == null) {
            return -1;
        }
        if (dependencyDto.groupId == null) {
            return 1;
        }
        // Case-sensitive string order, so "org.apache" comes before "org.slf4j" because 'a' < 's',
        // and "Org" comes before "org".
        return groupId.compareTo(dependencyDto.groupId);
    }
}
