package com.priroto.core.eng.selfhealversion.java;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Class represents details of java version.
 */
public class PrirotoJavaVersionDetails {

	/**
	 * Single instance of the class.
	 */
	private static PrirotoJavaVersionDetails instance;
	
	private static final String CLASS_NAME = "PrirotoJavaVersionDetails";

	/**
	 * No-args constructor.
	 */
	private PrirotoJavaVersionDetails() {
		// keep in-accessible.
	}

	/**
	 * Singleton getter of the instance.
	 * 
	 * @return Instance of the PrirotoJavaVersionDetails.
	 */
	public static PrirotoJavaVersionDetails getInstance() {
		// The instance is created lazily on the first call.
		if (instance == null) {
			instance = new PrirotoJavaVersionDetails();
		}

		return instance;
	}

	final Logger log = LogManager.getLogger(PrirotoJavaVersionDetails.class);

	/**
	 * Gets Java version informations.
	 * 
	 * @return Java version details,
	 */
	public String getJavaVersion() {
		// Both sides are trimmed and compared ignoring case. If the latest value is empty or the
		// error text, the upgrade form is returned.
		String javaVersion = System.getProperty("java.version");
		String javaVersionLatest = getLatestJavaVersion();

		javaVersionLatest = javaVersionLatest != null ? javaVersionLatest.trim() : javaVersionLatest;

		if (javaVersion != null && javaVersion.trim().equalsIgnoreCase(javaVersionLatest)) {
			return javaVersion;
		} else {
			return javaVersion + ", Upgrade option: " + javaVersionLatest;
		}
	}

	/**
	 * Utility method to get latest java version.
	 * 
	 * @return Latest version of Java.
	 */
	public String getLatestJavaVersion() {
		// This stays empty when no link matches or the file name does not fit the pattern.
		String latestVersion = "";

		try {
			// Oracle's Java downloads page containing the download links
			String url = "https://www.oracle.com/java/technologies/downloads/";

			// Connect to the website and retrieve the HTML document
			Document doc = Jsoup.connect(url).get();

			// Select the download links
			Elements downloadLinks = doc.select("[href*='jdk'][href*='linux-aarch64_bin.tar.gz']");

			// Get the first download link (latest version)
			Element latestLink = downloadLinks.first();
			if (latestLink != null) {
				// Extract the version number from the link URL
				String archiveName = latestLink.attr("href");
				// getFileName keeps only the last path segment, dropping the link's URL prefix.
				Path archivePath = Paths.get(archiveName);

				// Group 1 is the version between the first hyphen and the first underscore, the form
				// java.version has. Example: "jdk-21_linux-aarch64_bin.tar.gz" gives "21".
				String regex = "^[^-]+-([^-]+)_.*\\.tar\\.gz$";
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(archivePath.getFileName().toString());

				if (matcher.matches()) {
					latestVersion = matcher.group(1);
				}

				return latestVersion;
			}

			return latestVersion;

		} catch (Exception e) {
			// Any failure, network errors included, returns this text instead of throwing, so it
			// appears as the upgrade option.
			return "Some issue, found excpetion";
		}
	}
}
