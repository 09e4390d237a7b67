/*
 * One node of a dependency audit tree, together with static look-ups of maven-metadata.xml and POM
 * files in a Maven repository. audit resolves the declared version through the declaring POM and
 * its parents, fetches the latest release, and records the outcome in needsAttention and notes.
 * Children are added to form the tree, copy carries findings over to a repeated artifact, and
 * compareTo sorts flagged nodes first. Both caches are keyed by coordinates only, not by
 * repository URL, and they keep their results, failures included, for the life of the JVM.
 */
package com.priroto.core.eng.selfheal.insights.pom.dto;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.maven.artifact.versioning.ComparableVersion;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * One artifact of a dependency tree with its declared and latest versions. Latest versions and
 * POMs are read from a Maven repository: Maven Central, or the base URL (http, https or file) in
 * the system property or environment variable PRIROTO_MAVEN_REPOSITORY_URL.
 */
public class ArtifactDependencyInsightDto implements Serializable, Comparable<ArtifactDependencyInsightDto> {

	private static final long serialVersionUID = 1L;
	private static final Logger log = LogManager.getLogger(ArtifactDependencyInsightDto.class);
	private static final String CLASS_NAME = ArtifactDependencyInsightDto.class.getSimpleName();
	public static final String REPOSITORY_URL_KEY = "PRIROTO_MAVEN_REPOSITORY_URL";
	private static final String DEFAULT_REPOSITORY_URL = "https://repo1.maven.org/maven2";
	/**
	 * computeIfAbsent stores nothing for a null result, so failed look-ups are cached as empty
	 * Optionals and are not retried.
	 */
	private static final Map<String, Optional<String>> LATEST_CACHE = new ConcurrentHashMap<>();
	private static final Map<String, Optional<Model>> MODEL_CACHE = new ConcurrentHashMap<>();

	private String groupId;
	private String artifactId;
	private String version;
	private String parent3P;
	private String latestVersion;
	/**
	 * Each note is prefixed with " :: ", for example " :: Declared version ${a.version} resolves
	 * to 1.1 :: Upgrade option: 1.2".
	 */
	private String notes = "";
	private String url;
	private boolean needsAttention;
	private List<ArtifactDependencyInsightDto> children = new ArrayList<>();

	public ArtifactDependencyInsightDto(String groupId, String artifactId, String version, String parent3P) {
		this.groupId = groupId;
		this.artifactId = artifactId;
		this.version = version;
		this.parent3P = parent3P;
	}

	public ArtifactDependencyInsightDto(Dependency dependency, String parent3P) {
		this(dependency.getGroupId(), dependency.getArtifactId(), dependency.getVersion(), parent3P);
	}

	public static String getRepositoryUrl() {
		// The system property wins; the environment variable is only the fallback value of
		// getProperty.
		String url = System.getProperty(REPOSITORY_URL_KEY, System.getenv(REPOSITORY_URL_KEY));
		url = (url == null || url.isBlank()) ? DEFAULT_REPOSITORY_URL : url.trim();
		// A blank value falls back to Maven Central, and one trailing slash is removed so paths
		// join with a single slash, for example "file:/r/" becomes "file:/r".
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	private static String artifactPath(String groupId, String artifactId) {
		// Dots in the group become folders, for example org.example and dep-a give
		// <repository>/org/example/dep-a.
		return getRepositoryUrl() + "/" + groupId.replace('.', '/') + "/" + artifactId;
	}

	private static InputStream open(String location) throws Exception {
		URLConnection connection = new URL(location).openConnection();
		connection.setConnectTimeout(5000);
		// Five seconds to connect and ten to read; callers close the stream with
		// try-with-resources.
		connection.setReadTimeout(10000);
		return connection.getInputStream();
	}

	/**
	 * The release named in the artifact's maven-metadata.xml (else its latest, else its last
	 * version), or null when the repository does not have the artifact.
	 */
	public static String fetchLatestVersion(String groupId, String artifactId) {
		if (groupId == null || artifactId == null) {
			return null;
		}
		return LATEST_CACHE.computeIfAbsent(groupId + ":" + artifactId, key -> {
			try (InputStream in = open(artifactPath(groupId, artifactId) + "/maven-metadata.xml")) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// A metadata file with a DOCTYPE fails to parse and is treated like a missing
				// artifact.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document doc = factory.newDocumentBuilder().parse(in);
				// A non-blank release wins over latest, and only the first element of each tag is
				// read.
				for (String tag : new String[] { "release", "latest" }) {
					NodeList nodes = doc.getElementsByTagName(tag);
					if (nodes.getLength() > 0 && !nodes.item(0).getTextContent().isBlank()) {
						return Optional.of(nodes.item(0).getTextContent().trim());
					}
				}
				// Last resort: the last version element in document order.
				NodeList versions = doc.getElementsByTagName("version");
				return versions.getLength() == 0 ? Optional.empty()
						: Optional.of(versions.item(versions.getLength() - 1).getTextContent().trim());
			} catch (Exception e) {
				log.warn("{}.fetchLatestVersion() -> no metadata for {}: {}", CLASS_NAME, key, e.toString());
				return Optional.empty();
			}
		}).orElse(null);
	}

	/**
	 * The artifact's POM from the repository, or null when it cannot be read.
	 */
	public static Model fetchModel(String groupId, String artifactId, String version) {
		// Returns null without a request for missing versions and for unresolved ${...}
		// placeholders.
		if (groupId == null || artifactId == null || version == null || version.isBlank() || version.contains("${")) {
			return null;
		}
		return MODEL_CACHE.computeIfAbsent(groupId + ":" + artifactId + ":" + version, key -> {
			// For example, org.example:dep-a:1.1 is read from
			// <repository>/org/example/dep-a/1.1/dep-a-1.1.pom.
			String location = artifactPath(groupId, artifactId) + "/" + version + "/" + artifactId + "-" + version + ".pom";
			try (InputStream in = open(location)) {
				// The false argument reads the POM in non-strict mode.
				return Optional.of(new MavenXpp3Reader().read(new InputStreamReader(in, StandardCharsets.UTF_8), false));
			} catch (Exception e) {
				log.warn("{}.fetchModel() -> no POM for {}: {}", CLASS_NAME, key, e.toString());
				return Optional.empty();
			}
		}).orElse(null);
	}

	/**
	 * Resolves a declared version against the model that declares it and that model's parents:
	 * ${...} from their properties (project.version and project.parent.version included), a
	 * missing version from their dependencyManagement, and a range such as "[2.3.3,)" to its lower
	 * bound (else its upper). Returns null when the version cannot be resolved.
	 */
	public static String resolveVersion(String groupId, String artifactId, String version, Model parentModel) {
		String resolved = version;
		// Only a missing version triggers the walk; it goes from the declaring model up through
		// its parents and stops after the first model with a match, where the last matching
		// managed entry wins. For example, dep-b with no version under priroto-library gets 2.0.
		for (Model m = parentModel; (resolved == null || resolved.isBlank()) && m != null; m = parentOf(m)) {
			if (m.getDependencyManagement() != null) {
				for (Dependency managed : m.getDependencyManagement().getDependencies()) {
					if (managed.getGroupId().equals(groupId) && managed.getArtifactId().equals(artifactId)) {
						resolved = managed.getVersion();
					}
				}
			}
		}
		if (resolved == null || resolved.isBlank()) {
			return null;
		}
		resolved = resolved.trim();
		// At most ten placeholders are replaced, each looked up from the declaring model and its
		// parents; an unclosed "${" or an unknown property gives null, for example ${a.version}
		// becomes 1.1.
		for (int i = 0; i < 10 && resolved.contains("${"); i++) {
			int start = resolved.indexOf("${");
			int end = resolved.indexOf('}', start);
			String value = end < 0 ? null : property(resolved.substring(start + 2, end), parentModel);
			if (value == null) {
				return null;
			}
			resolved = resolved.substring(0, start) + value + resolved.substring(end + 1);
		}
		if (resolved.startsWith("[") || resolved.startsWith("(")) {
			// Drops the first and last characters and splits on commas, keeping empty pieces:
			// "[3.0,4.0)" gives 3.0, "(,2.0]" gives 2.0 and "[1.5]" gives 1.5.
			String[] bounds = resolved.substring(1, resolved.length() - 1).split(",", -1);
			resolved = !bounds[0].isBlank() ? bounds[0].trim() : (bounds.length > 1 ? bounds[1].trim() : "");
			return resolved.isEmpty() ? null : resolved;
		}
		return resolved;
	}

	private static String property(String name, Model model) {
		// The first model up the parent chain with a value wins; project.version falls back to the
		// parent's version when the model has none of its own.
		for (Model m = model; m != null; m = parentOf(m)) {
			String value = switch (name) {
				case "project.version", "version", "pom.version" -> m.getVersion() != null ? m.getVersion()
						: (m.getParent() != null ? m.getParent().getVersion() : null);
				case "project.parent.version", "parent.version" -> m.getParent() != null ? m.getParent().getVersion() : null;
				default -> m.getProperties().getProperty(name);
			};
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	private static Model parentOf(Model model) {
		// The parent POM is fetched from the repository, so a parent that cannot be read ends the
		// walk just as a missing parent does.
		return model.getParent() == null ? null
				: fetchModel(model.getParent().getGroupId(), model.getParent().getArtifactId(), model.getParent().getVersion());
	}

	/**
	 * True when version is older than latest by Maven's ordering; false when either is unknown.
	 */
	public static boolean isOlder(String version, String latest) {
		if (version == null || latest == null) {
			return false;
		}
		// Maven's ordering compares parts numerically, for example 1.1 is older than 1.2 and 4.2.0
		// older than 4.2.1.
		return new ComparableVersion(version).compareTo(new ComparableVersion(latest)) < 0;
	}

	public void fillLatestVersionV2() {
		this.latestVersion = fetchLatestVersion(groupId, artifactId);
		// Both are set even when the metadata is missing, in which case latestVersion is null.
		this.url = artifactPath(groupId, artifactId);
	}

	/**
	 * Resolves this artifact's version against the model that declares it and compares it with
	 * the latest release; an older version, or one that cannot be resolved, needs attention.
	 */
	public void audit(Model parentModel) {
		// Resolution uses the declared version; the field is replaced only after it resolves.
		String resolved = resolveVersion(groupId, artifactId, version, parentModel);
		fillLatestVersionV2();
		// An unresolved version is flagged and noted, and no comparison follows, but the latest
		// version and URL are already filled.
		if (resolved == null) {
			needsAttention = true;
			appendNotes("Version not resolved from the declaring POM: " + version);
			return;
		}
		// A missing declaration shows up as "Declared version null resolves to 4.2.0", and the
		// resolved value replaces the declared one.
		if (!resolved.equals(version)) {
			appendNotes("Declared version " + version + " resolves to " + resolved);
			version = resolved;
		}
		// An unknown latest version is never older, so missing metadata does not flag the
		// artifact.
		if (isOlder(resolved, latestVersion)) {
			needsAttention = true;
			appendNotes("Upgrade option: " + latestVersion);
		}
	}

	/**
	 * Kept out of JSON; each call goes through the model cache.
	 */
	@JsonIgnore
	public Model getModel() {
		return fetchModel(groupId, artifactId, version);
	}

	public void addChild(ArtifactDependencyInsightDto child) {
		children.add(child);
	}

	/**
	 * Takes the looked-up findings of an earlier instance of the same artifact.
	 */
	public void copy(ArtifactDependencyInsightDto other) {
		// Only the look-up findings are taken over; version, notes and children stay this
		// instance's own.
		this.latestVersion = other.latestVersion;
		this.url = other.url;
		this.needsAttention = other.needsAttention;
	}

	@JsonIgnore
	public boolean isValid3P() {
		// Valid only when both coordinates are present, non-blank and free of placeholders.
		return groupId != null && !groupId.isBlank() && !groupId.contains("${")
				&& artifactId != null && !artifactId.isBlank() && !artifactId.contains("${");
	}

	public void appendNotes(String note) {
		this.notes = this.notes + " :: " + note;
	}

	public void print(String prefix) {
		log.warn("{}{}:{}:{} latest = {} :: needsAttention = {} :: notes = {}", prefix, groupId, artifactId, version,
				latestVersion, needsAttention, notes);
		// Each level of children is indented by four more asterisks.
		children.forEach(child -> child.print(prefix + "****"));
	}

	/**
	 * Artifacts that need attention sort first.
	 */
	@Override
	public int compareTo(ArtifactDependencyInsightDto other) {
		// The arguments are reversed, so true comes before false: a flagged node sorts ahead of an
		// unflagged one.
		return Boolean.compare(other.needsAttention, this.needsAttention);
	}

	public String getGroupId() {
		return groupId;
	}

	public String getArtifactId() {
		return artifactId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getParent3P() {
		return parent3P;
	}

	public String getLatestVersion() {
		return latestVersion;
	}

	public String getNotes() {
		return notes;
	}

	public String getUrl() {
		return url;
	}

	public boolean isNeedsAttention() {
		return needsAttention;
	}

	public void setNeedsAttention(boolean needsAttention) {
		this.needsAttention = needsAttention;
	}

	public List<ArtifactDependencyInsightDto> getChildren() {
		return children;
	}
}
