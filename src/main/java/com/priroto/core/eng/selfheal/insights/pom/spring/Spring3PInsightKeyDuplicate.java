/*
 * Key for an artifact together with the model that declares it. The artifact part reuses
 * Spring3PInsightKey. Equality needs both parts to match, so the same artifact under two different
 * models gives two distinct keys.
 */
package com.priroto.core.eng.selfheal.insights.pom.spring;

import java.util.Objects;

import org.apache.maven.model.Model;

import com.priroto.core.eng.selfheal.insights.pom.dto.ArtifactDependencyInsightDto;

/**
 * Identifies an artifact under the model that declares it, so a repeat under the same parent is
 * recognised.
 */
public class Spring3PInsightKeyDuplicate {
	private final Spring3PInsightKey artifactKey;
	private final String parent;

	public Spring3PInsightKeyDuplicate(ArtifactDependencyInsightDto artifact, Model parentModel) {
		this.artifactKey = new Spring3PInsightKey(artifact);
		// A null model leaves parent null, which matches only another null parent. Otherwise group
		// g, artifact a and version 1 give "g:a:1", and a missing coordinate appears as the text
		// "null".
		this.parent = parentModel == null ? null
				: parentModel.getGroupId() + ":" + parentModel.getArtifactId() + ":" + parentModel.getVersion();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Spring3PInsightKeyDuplicate k && artifactKey.equals(k.artifactKey) && Objects.equals(parent, k.parent);
	}

	@Override
	public int hashCode() {
		return Objects.hash(artifactKey, parent);
	}
}
