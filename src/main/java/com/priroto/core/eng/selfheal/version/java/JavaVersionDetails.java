package com.priroto.core.eng.selfheal.version.java;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Reports the running Java version next to the newest one found on the Oracle downloads page.
 */
public class JavaVersionDetails {

    private static JavaVersionDetails instance;

    private JavaVersionDetails() {
    }

    /**
     * Creates the single shared instance on the first call and returns it after that.
     */
    public static JavaVersionDetails getInstance() {
        if (instance == null) {
            instance = new JavaVersionDetails();
        }
        return instance;
    }

    /**
     * Returns the current Java version of the application.
     *
     * @return The current Java version as a String. If there is a more recent version available, 
     *         the return string will include the version upgrade option.
     */
    public String getJavaVersion() {
        String javaVersion = System.getProperty("java.version");

        String javaVersionLatest = getLatestJavaVersion();
        javaVersionLatest = (javaVersionLatest != null) ? javaVersionLatest.trim() : javaVersionLatest;

        // Both sides are trimmed and compared case-insensitively. Any mismatch appends the upgrade
        // option, including an empty latest value or the error text.
        if (javaVersion != null && javaVersion.trim().equalsIgnoreCase(javaVersionLatest)) {
            return javaVersion;
        } else {
            return javaVersion + ", Upgrade option: " + javaVersionLatest;
        }
    }

    /**
     * Gets the latest Java version from the Oracle downloads page.
     *
     * @return the latest Java version
     */
    public String getLatestJavaVersion() {
        try {
            String url = "https://www.oracle.com/java/technologies/downloads/";

            // Connect to the URL and retrieve the HTML content using Jsoup
            Document doc = Jsoup.connect(url).get();

            // Use Jsoup's selector to find the download link (this may need adjustments based on the page structure)
            Elements downloadLinks = doc.select("[href*='jdk'][href*='linux-aarch64_bin.tar.gz']");

            // Only links whose href has both "jdk" and "linux-aarch64_bin.tar.gz" count. The first
            // match in page order is taken as the latest.
            Element latestLink = downloadLinks.first();
            if (latestLink != null) {
                // Extract the href attribute from the Element
                String href = latestLink.attr("href");

                return getVersionFromArchiveName(href);
            }
            
        } catch (Exception e) {
            // Any network or parsing failure returns this fixed text instead of throwing.
            return "Some issue, found excpetion";
        }
        // An empty string is returned when the page has no matching link.
        return "";
    }

    /**
     * Returns the version between the first hyphen and the first underscore, the form of
     * java.version. For example, "jdk-21.0.2_linux-aarch64_bin.tar.gz" gives "21.0.2".
     */
    private static String getVersionFromArchiveName(String archiveName) {
        // Convert the archive name to a Path
        Path archivePath = Paths.get(archiveName);

        // Regular expression to match the version in the archive name
        String regex = "^[^-]+-([^-]+)_[^.]+\\.tar\\.gz$";
        Pattern pattern = Pattern.compile(regex);
        // Only the last path segment of the href is matched, so the leading URL directories are
        // ignored.
        Matcher matcher = pattern.matcher(archivePath.getFileName().toString());

        if (matcher.matches()) {
            // Extract the version from the regex group
            return matcher.group(1);
        } else {
            // If no match is found, return an empty string
            return "";
        }
    }
}
