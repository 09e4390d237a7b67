package com.priroto.core.version.springboot;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;

import com.priroto.core.eng.selfheal.insights.pom.dto.ArtifactDependencyInsightDto;
import com.priroto.core.eng.selfheal.insights.pom.spring.VersionDependencyAnalyzer;
import com.priroto.core.version.springboot.dto.DependencyDto;

/**
 * Version facts of the running service as flat DependencyDto lists, read from its pom.xml and the
 * Maven repository that ArtifactDependencyInsightDto uses.
 */
public class PrirotoSpringBootVersionDetails {
	private static PrirotoSpringBootVersionDetails instance;
	private final Logger log = LogManager.getLogger(PrirotoSpringBootVersionDetails.class);

	private PrirotoSpringBootVersionDetails() {
	}

	public static PrirotoSpringBootVersionDetails getInstance() {
		if (instance == null) {
			instance = new PrirotoSpringBootVersionDetails();
		}
		return instance;
	}

	public String getDependencyVersion(String groupId, String artifactId) {
		return VersionDependencyAnalyzer.getInstance().getDependencyVersion(groupId, artifactId);
	}

	public String getSpringBootVersion() {
		return VersionDependencyAnalyzer.getInstance().getSpringBootVersion();
	}

	public void fillLatestVersionV2(DependencyDto dependencyDto) {
		dependencyDto.setLatestVersion(ArtifactDependencyInsightDto.fetchLatestVersion(dependencyDto.getGroupId(), dependencyDto.getArtifactId()));
	}

	/**
	 * The library itself and each direct dependency of pom.xml, with its latest version; the ones
	 * behind their latest release, or unresolved, need attention and come first.
	 */
	public List<DependencyDto> auditSpringBootDependencies(DependencyDto libraryDto) {
		List<DependencyDto> result = new ArrayList<>();
		libraryDto.setNeedsAttention(ArtifactDependencyInsightDto.isOlder(libraryDto.getVersion(), libraryDto.getLatestVersion()));
		result.add(libraryDto);
		try (FileReader reader = new FileReader("pom.xml")) {
			Model model = new MavenXpp3Reader().read(reader);
			for (Dependency dependency : model.getDependencies()) {
				String resolved = ArtifactDependencyInsightDto.resolveVersion(dependency.getGroupId(), dependency.getArtifactId(),
						dependency.getVersion(), model);
				String latest = ArtifactDependencyInsightDto.fetchLatestVersion(dependency.getGroupId(), dependency.getArtifactId());
				boolean needsAttention = resolved == null || ArtifactDependencyInsightDto.isOlder(resolved, latest);
				DependencyDto dto = new DependencyDto(dependency, latest, "", needsAttention);
				dto.setVersion(resolved);
				result.add(dto);
			}
		} catch (Exception e) {
			log.error("PrirotoSpringBootVersionDetails.auditSpringBootDependencies() Exception :: " + e.getMessage());
			libraryDto.appendNotes("pom.xml could not be read: " + e.getMessage());
		}
		Collections.sort(result);
		return result;
	}
}
