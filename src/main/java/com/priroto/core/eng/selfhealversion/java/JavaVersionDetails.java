/*
 * Reports the running Java version next to the newest one listed on Oracle's Java downloads page.
 * `getJavaVersion` calls `getLatestJavaVersion` each time, so every call makes a fresh HTTP
 * request and parses the page with Jsoup. One instance is created on the first call to
 * `getInstance` and then reused.
 */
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

public class JavaVersionDetails {

    private JavaVersionDetails() {

    }

    public static JavaVersionDetails getInstance() {
        if (instance == null) {
            instance = new JavaVersionDetails();
        }

        return instance;
    }

    private static JavaVersionDetails instance;

    private static final String CLASS_NAME = "JavaVersionDetails";

    final Logger log = LogManager.getLogger(JavaVersionDetails.class);

    /**
     * Same comparison as for Spring Boot: "17.0.2" against a latest of "21" gives "17.0.2, Upgrade
     * option: 21".
     */
    public String getJavaVersion() {

        String javaVersion = System.getProperty("java.version");
        String javaVersionLatest = getLatestJavaVersion();

        javaVersionLatest = javaVersionLatest != null ? javaVersionLatest.trim() : javaVersionLatest;

        if (javaVersion != null && javaVersion.trim().equalsIgnoreCase(javaVersionLatest)){
            return javaVersion;
        } else {
            return javaVersion + ", Upgrade option: " +javaVersionLatest;
        }
    }

    /**
     * Has three kinds of result: the extracted version, an empty string when no link or file name
     * fits, or a fixed error text on any exception.
     */
    public String getLatestJavaVersion() {

        String latestVersion = "";

        try {
            String url = "https://www.oracle.com/java/technologies/downloads/";
            Document doc = Jsoup.connect(url).get();

            // Keeps links whose href contains both "jdk" and "linux-aarch64_bin.tar.gz". The first
            // one in document order is taken as the latest.
            Elements downloadLinks = doc.select("[href*='jdk'][href*='linux-aarch64_bin.tar.gz']");
            Element latestLink = downloadLinks.first();

            if (latestLink != null) {
                String archiveName = latestLink.attr("href");
                // Only the last path segment of the URL is matched, e.g.
                // ".../jdk-21_linux-aarch64_bin.tar.gz" becomes "jdk-21_linux-aarch64_bin.tar.gz".
                Path archivePath = Paths.get(archiveName);

                // Keeps the version between the first hyphen and the first underscore, e.g. "21",
                // the form java.version is compared in
                String regex = "^[^-]+-([^-]+)_.*\\.tar\\.gz$";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(archivePath.getFileName().toString());

                if (matcher.matches()) {
                    latestVersion = matcher.group(1);
                }
            }

            return latestVersion;

        } catch (Exception e) {
            // Network and parse failures surface as this text rather than as an exception.
            return "Some issue, found excpetion";
        }
    }

}
