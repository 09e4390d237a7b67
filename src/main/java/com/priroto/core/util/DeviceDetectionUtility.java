/*
 * Classifies the device behind an HTTP request into a DeviceInfo record holding client type,
 * platform, model, a mobile flag and the method used. detectDevice is the only public entry: a
 * non-blank X-Client-Type header settles the result at once, and otherwise a non-blank User-Agent
 * is lowercased and passed to detectFromUserAgent. That method runs the mobile check and the
 * platform/model check separately on the same string. All matching is plain substring search, so
 * the order of the checks decides which rule wins. Only the static logger is shared, and each call
 * builds a fresh DeviceInfo.
 */
package com.priroto.core.util;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Device Detection Utility.
 * 
 * AUTOMATICALLY detects mobile devices from HTTP headers.
 * Supports:
 * - Custom headers (X-Client-Type, X-Platform)
 * - User-Agent parsing (Android, iOS detection)
 */
@Component
public class DeviceDetectionUtility {

    private static final Logger log = LogManager.getLogger(DeviceDetectionUtility.class);
    
    /**
     * Detects device information from HTTP request.
     * 
     * AUTO-DETECTION PRIORITY:
     * 1. Custom headers: X-Client-Type, X-Platform
     * 2. User-Agent parsing: Android, iOS detection
     * 3. Default to unknown
     * 
     * @param request HTTP request with headers
     * @return DeviceInfo with detected device details
     */
    public DeviceInfo detectDevice(HttpServletRequest request) {
        // Any of the three headers may be null, so each is tested for null or blank before it is
        // used.
        String userAgent = request.getHeader("User-Agent");
        String clientType = request.getHeader("X-Client-Type");
        String platform = request.getHeader("X-Platform");
        
        log.debug("═══════════════════════════════════════════════════════════════════");
        log.debug("DEVICE DETECTION START");
        log.debug("  > User-Agent Header: {}", userAgent);
        log.debug("  > X-Client-Type Header: {}", clientType);
        log.debug("  > X-Platform Header: {}", platform);
        
        DeviceInfo info = new DeviceInfo();
        
        // Priority 1: Check if client explicitly identified itself
        if (clientType != null && !clientType.isBlank()) {
            log.debug("  > Detection Method: CUSTOM HEADER");
            // Explicit identification wins even when a User-Agent is also sent: X-Client-Type
            // "Mobile" gives isMobile=true, while "tablet" or "web" gives false. On this path
            // deviceModel stays "unknown" and userAgent stays null.
            info.setClientType(clientType);
            // X-Platform is copied as sent, so a missing header sets platform to null in place of
            // the "unknown" default.
            info.setPlatform(platform);
            info.setDetectionMethod("custom-header");
            info.setMobile("mobile".equalsIgnoreCase(clientType));
            log.debug("  > Result: isMobile={}", info.isMobile());
            log.debug("═══════════════════════════════════════════════════════════════════");
            return info;
        }
        
        // Priority 2: Parse User-Agent for automatic detection
        if (userAgent != null && !userAgent.isBlank()) {
            log.debug("  > Detection Method: USER-AGENT PARSING");
            info.setUserAgent(userAgent);
            detectFromUserAgent(userAgent, info);
        } else {
            // No headers at all - default to unknown
            log.warn("  > NO USER-AGENT FOUND - Defaulting to unknown");
            // clientType, platform and deviceModel keep their "unknown" defaults here, and
            // isMobile stays false.
            info.setDetectionMethod("none");
        }
        
        log.debug("  > Final Result: isMobile={}, platform={}, model={}", 
                info.isMobile(), info.getPlatform(), info.getDeviceModel());
        log.debug("═══════════════════════════════════════════════════════════════════");
        return info;
    }
    
    /**
     * Automatically detects device from User-Agent string.
     * Detects: Android, iOS (iPhone/iPad), tablets, etc.
     */
    private void detectFromUserAgent(String userAgent, DeviceInfo info) {
        // Lowercasing once lets every later contains() test use lowercase literals, which is also
        // why the Samsung code is uppercased again on the way out.
        String ua = userAgent.toLowerCase();
        log.debug("    → Lowercase UA: {}", ua);
        
        // Detect mobile devices
        boolean isMobile = detectMobileDevice(ua);
        log.debug("    → Mobile Detection Result: {}", isMobile);
        // Client type comes from the same boolean, so on this path the two always agree: true
        // gives "mobile" and false gives "web".
        info.setMobile(isMobile);
        info.setClientType(isMobile ? "mobile" : "web");
        
        // Detect specific platform
        detectPlatform(ua, info);
        
        info.setDetectionMethod("user-agent");
    }
    
    /**
     * Comprehensive mobile device detection.
     */
    private boolean detectMobileDevice(String ua) {
        log.debug("    → Checking mobile indicators:");
        
        // Android detection
        if (ua.contains("android")) {
            // Both branches below return true, and the tablet test only adds a log line, so an
            // Android tablet is reported as mobile.
            log.debug("      ✓ Contains 'android' - MOBILE DETECTED");
            // Tablets are noted but not excluded
            if (ua.contains("tablet")) {
                log.debug("      → But also contains 'tablet'");
                return true; // Still treat as mobile
            }
            return true;
        }
        
        // iOS detection
        if (ua.contains("mobile")) {
            // Despite the iOS heading, any User-Agent containing "mobile" matches here, whatever
            // its platform.
            log.debug("      ✓ Contains 'mobile' - MOBILE DETECTED");
            return true;
        }
        if (ua.contains("iphone")) {
            log.debug("      ✓ Contains 'iphone' - MOBILE DETECTED");
            return true;
        }
        if (ua.contains("ipod")) {
            log.debug("      ✓ Contains 'ipod' - MOBILE DETECTED");
            return true;
        }
        
        // iPad detection
        if (ua.contains("ipad")) {
            log.debug("      ✓ Contains 'ipad' - MOBILE DETECTED");
            return true;
        }
        
        // Specific Android devices
        String[] androidPatterns = {
            "pixel", "sm-", "oneplus", "xiaomi", "redmi", 
            "oppo", "vivo", "realme", "huawei", "honor",
            "nokia", "moto", "lg-", "htc"
        };
        // Reached only when "android" is absent. These brand and model fragments are matched
        // anywhere in the string, so short entries such as "moto" or "sm-" can match text outside
        // a model field.
        for (String pattern : androidPatterns) {
            if (ua.contains(pattern)) {
                log.debug("      ✓ Contains '{}' - MOBILE DETECTED", pattern);
                return true;
            }
        }
        
        // Other mobile devices
        if (ua.contains("blackberry") || ua.contains("windows phone") || 
            ua.contains("webos") || ua.contains("palm")) {
            log.debug("      ✓ Contains other mobile OS keyword - MOBILE DETECTED");
            return true;
        }
        
        // Reached only when no earlier keyword matched, and the caller then records client type
        // "web".
        log.debug("      ✗ No mobile indicators found - NOT MOBILE");
        return false;
    }
    
    /**
     * Detects specific platform (Android, iOS, etc.).
     */
    private void detectPlatform(String ua, DeviceInfo info) {
        log.debug("    → Detecting platform:");
        
        // Android detection
        if (ua.contains("android")) {
            // Android is tested first and returns early, so a string containing both "android" and
            // "linux" reports android. The model branches are tried in order, so a string with
            // both "pixel" and "sm-" is treated as a Pixel.
            info.setPlatform("android");
            log.debug("      ✓ Platform: ANDROID");
            // Try to identify the device model
            if (ua.contains("pixel")) {
                extractPixelModel(ua, info);
            } else if (ua.contains("sm-")) {
                info.setDeviceModel("Samsung " + extractSamsungModel(ua));
                log.debug("      → Device: {}", info.getDeviceModel());
            } else if (ua.contains("oneplus")) {
                info.setDeviceModel("OnePlus");
                log.debug("      → Device: OnePlus");
            } else if (ua.contains("xiaomi")) {
                info.setDeviceModel("Xiaomi");
                log.debug("      → Device: Xiaomi");
            } else {
                info.setDeviceModel("Android Device");
                log.debug("      → Device: Generic Android");
            }
            return;
        }
        
        // iOS detection
        if (ua.contains("iphone")) {
            // The iOS checks run before the desktop ones, so a string containing both "iphone" and
            // "mac" reports ios with model iPhone.
            info.setPlatform("ios");
            info.setDeviceModel("iPhone");
            log.debug("      ✓ Platform: iOS (iPhone)");
            return;
        }
        if (ua.contains("ipad")) {
            info.setPlatform("ios");
            info.setDeviceModel("iPad");
            log.debug("      ✓ Platform: iOS (iPad)");
            return;
        }
        if (ua.contains("ipod")) {
            info.setPlatform("ios");
            info.setDeviceModel("iPod");
            log.debug("      ✓ Platform: iOS (iPod)");
            return;
        }
        
        // Desktop detection
        if (ua.contains("windows")) {
            // Platform is decided apart from the mobile flag. A User-Agent flagged mobile only by
            // a brand fragment such as "pixel", with no "android", lands in these branches, and
            // its deviceModel stays "unknown".
            info.setPlatform("windows");
            log.debug("      ✓ Platform: Windows");
        } else if (ua.contains("mac")) {
            info.setPlatform("mac");
            log.debug("      ✓ Platform: Mac");
        } else if (ua.contains("linux")) {
            info.setPlatform("linux");
            log.debug("      ✓ Platform: Linux");
        } else if (ua.contains("chromebook")) {
            info.setPlatform("chromeos");
            log.debug("      ✓ Platform: ChromeOS");
        } else {
            info.setPlatform("unknown");
            log.debug("      ✗ Platform: Unknown");
        }
    }
    
    /**
     * Extract Pixel model name.
     */
    private void extractPixelModel(String ua, DeviceInfo info) {
        // A longer name is tested before any shorter name it contains: "pixel 3a" comes before
        // "pixel 3" because "pixel 3a" also contains "pixel 3". A string such as "pixel 7a" still
        // matches "pixel 7", and anything unlisted falls to "Google Pixel".
        if (ua.contains("pixel 8")) {
            info.setDeviceModel("Google Pixel 8");
        } else if (ua.contains("pixel 7")) {
            info.setDeviceModel("Google Pixel 7");
        } else if (ua.contains("pixel 6")) {
            info.setDeviceModel("Google Pixel 6");
        } else if (ua.contains("pixel 5")) {
            info.setDeviceModel("Google Pixel 5");
        } else if (ua.contains("pixel 4")) {
            info.setDeviceModel("Google Pixel 4");
        } else if (ua.contains("pixel 3a")) {
            info.setDeviceModel("Google Pixel 3a");
        } else if (ua.contains("pixel 3")) {
            info.setDeviceModel("Google Pixel 3");
        } else if (ua.contains("pixel 2")) {
            info.setDeviceModel("Google Pixel 2");
        } else if (ua.contains("pixel xl")) {
            info.setDeviceModel("Google Pixel XL");
        } else {
            info.setDeviceModel("Google Pixel");
        }
        log.debug("      → Device: {}", info.getDeviceModel());
    }
    
    /**
     * Extract Samsung model code.
     */
    private String extractSamsungModel(String ua) {
        // Try to extract model like SM-G981B
        int smIndex = ua.indexOf("sm-");
        // Trace: for "...; sm-g981b) applewebkit...", afterSm starts at "sm-g981b)" and the ')'
        // sits at index 8. That yields "sm-g981b", which is uppercased to "SM-G981B" and becomes
        // "Samsung SM-G981B".
        if (smIndex != -1) {
            String afterSm = ua.substring(smIndex);
            int endIndex = afterSm.indexOf(')');
            // The first ')' anywhere after the marker wins, even if a ';' or a space comes
            // earlier. ';' and then ' ' are tried only when no ')' follows.
            if (endIndex == -1) endIndex = afterSm.indexOf(';');
            if (endIndex == -1) endIndex = afterSm.indexOf(' ');
            if (endIndex != -1) {
                return afterSm.substring(0, endIndex).toUpperCase();
            }
        }
        // Returned when no delimiter follows the marker. detectPlatform calls this only after
        // contains("sm-"), so smIndex is not -1 on that route.
        return "Samsung";
    }
    
    /**
     * Device information container.
     */
    public static class DeviceInfo {
        /**
         * The three string fields start as "unknown" and the flag as false, so any field a
         * detection path leaves unset still reads as unknown. userAgent and detectionMethod start
         * null, though every detectDevice path sets detectionMethod.
         */
        private String clientType = "unknown";          // "mobile", "web", "unknown"
        private String platform = "unknown";            // "android", "ios", "windows", "mac"
        private String deviceModel = "unknown";         // "Google Pixel 7", "iPhone"
        private boolean isMobile = false;
        private String userAgent;
        private String detectionMethod;
        
        public String getClientType() { return clientType; }
        public void setClientType(String clientType) { this.clientType = clientType; }
        
        public String getPlatform() { return platform; }
        public void setPlatform(String platform) { this.platform = platform; }
        
        public String getDeviceModel() { return deviceModel; }
        public void setDeviceModel(String deviceModel) { this.deviceModel = deviceModel; }
        
        public boolean isMobile() { return isMobile; }
        public void setMobile(boolean mobile) { isMobile = mobile; }
        
        public String getUserAgent() { return userAgent; }
        public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
        
        public String getDetectionMethod() { return detectionMethod; }
        public void setDetectionMethod(String detectionMethod) { this.detectionMethod = detectionMethod; }
        
        @Override
        public String toString() {
            // userAgent is left out of this summary.
            return String.format("DeviceInfo{type=%s, platform=%s, model=%s, mobile=%s, method=%s}",
                clientType, platform, deviceModel, isMobile, detectionMethod);
        }
    }
}
