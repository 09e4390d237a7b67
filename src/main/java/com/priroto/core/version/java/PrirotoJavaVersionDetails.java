/*
 * Compares the running JVM's java.version with the latest version scraped from a public JDK
 * download page, through a lazily created singleton. getJavaVersion fetches the page on every call
 * with no caching. It returns either the bare version or the version followed by an upgrade
 * option.
 */
package com.priroto.core.version.java;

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

public class PrirotoJavaVersionDetails  {
	

	private  static PrirotoJavaVersionDetails instance ;
	private PrirotoJavaVersionDetails () {
		
	}
	
	public static PrirotoJavaVersionDetails getInstance() {
		if(instance == null) {
			instance = new PrirotoJavaVersionDetails ();
		}
		
		return instance;
	}
	private static final String CLASS_NAME = "PrirotoJavaVersionDetails";
	final Logger log = LogManager.getLogger(PrirotoJavaVersionDetails.class);
	
	public String getJavaVersion() {
		

		String javaVersion = System.getProperty("java.version");
		// Network fetch and parse happen here on each call.
		String javaVersionLatest = getLatestJavaVersion();
		javaVersionLatest = javaVersionLatest !=null ? javaVersionLatest.trim():javaVersionLatest ;
		
		// Only the JVM side is trimmed before comparing. An empty latest value, from no matching
		// link or an unmatched file name, always differs, giving e.g. "17.0.9, Upgrade option: ".
		if(javaVersion != null && javaVersion.trim().equalsIgnoreCase (javaVersionLatest)) {
			return javaVersion ;
		} else {
			return javaVersion + ", Upgrade option: " + javaVersionLatest;
		}
		
	}
	
	public String getLatestJavaVersion() {
		// Stays empty when no link matches or the file name doesn't fit the pattern.
		String latestVersion = "";

		 try {
	            // URL of the webpage to scrape
	            String url = "https://www.oracle.com/java/technologies/downloads/";
	            // Fetch the HTML document
	            Document doc = Jsoup.connect(url).get();
	            // Select JDK download links for the linux-aarch64 archive
	            Elements downloadLinks = doc.select("[href*='jdk'][href*='linux-aarch64_bin.tar.gz']");
	            
	            // The first matching link is taken as the latest version
	            Element latestLink = downloadLinks.first();
	            
	            if (latestLink != null) {
	                String archiveName = latestLink.attr("href");
	                // Extract version from the archive name
	                Path archivePath = Paths.get(archiveName);
	                // e.g. jdk-17.0.9_linux-aarch64_bin.tar.gz gives 17.0.9, the form of java.version
	                String regex = "^[^-]+-([^-]+)_.*\\.tar\\.gz$";
	                
	                Pattern pattern = Pattern.compile(regex);
	                // getFileName keeps only the last path segment, so an href carrying
	                // directories still fits the anchored pattern.
	                Matcher matcher = pattern.matcher(archivePath.getFileName().toString());
	                	if (matcher.matches()) {
	                		latestVersion = matcher.group(1);
	                	}
	            }
	        } catch (Exception e) {
	            // Any failure while connecting, parsing or matching returns this fixed message,
	            // which getJavaVersion then shows as the upgrade option.
	            return "Some issue, found excpetion";
	        }

		 return latestVersion;
	}
	
}
