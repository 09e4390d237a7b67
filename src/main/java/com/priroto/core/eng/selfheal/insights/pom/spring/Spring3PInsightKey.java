/*
 * Value key for an artifact: it copies group, artifact and version from the DTO when built, and
 * equality and hashing cover exactly those three. Two artifacts with the same coordinates
 * therefore land on one entry in a hash map or set.
 */
package com.priroto.core.eng.selfheal.insights.pom.spring;

import java.util.Objects;

import com.priroto.core.eng.selfheal.insights.pom.dto.ArtifactDependencyInsightDto;

/**
 * Identifies an artifact by group, artifact and version.
 */
public class Spring3PInsightKey {
	private final String groupId;
	private final String artifactId;
	private final String version;

	public Spring3PInsightKey(ArtifactDependencyInsightDto artifact) {
		this.groupId = artifact.getGroupId();
		this.artifactId = artifact.getArtifactId();
		this.version = artifact.getVersion();
	}

	@Override
	public boolean equals(Object o) {
		// Null coordinates go through Objects.equals, so two keys that both lack a version are
		// equal.
		return o instanceof Spring3PInsightKey k && Objects.equals(groupId, k.groupId)
				&& Objects.equals(artifactId, k.artifactId) && Objects.equals(version, k.version);
	}

	@Override
	public int hashCode() {
		return Objects.hash(groupId, artifactId, version);
	}
}
