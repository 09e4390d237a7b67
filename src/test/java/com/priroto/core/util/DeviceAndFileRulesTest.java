/*
 * Checks two rules. First, that DeviceDetectionUtility.detectDevice prefers the X-Client-Type and
 * X-Platform headers over the User-Agent, and otherwise reads the model, platform and client type
 * from the User-Agent. Second, that FileModel.isValid needs a nonzero id together with a non-blank
 * location and type. A helper builds a mock request that carries only the headers given as
 * non-null.
 */
package com.priroto.core.util;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.priroto.core.file.dto.FileModel;
import com.priroto.core.util.DeviceDetectionUtility.DeviceInfo;

/**
 * DeviceDetectionUtility's parsing (a public utility with no caller) and FileModel's validity.
 */
class DeviceAndFileRulesTest {

	/**
	 * A null argument leaves its header out entirely rather than sending an empty one, so the
	 * utility sees the header as missing.
	 */
	static DeviceInfo detect(String userAgent, String clientType, String platform) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		if (userAgent != null) request.addHeader("User-Agent", userAgent);
		if (clientType != null) request.addHeader("X-Client-Type", clientType);
		if (platform != null) request.addHeader("X-Platform", platform);
		return new DeviceDetectionUtility().detectDevice(request);
	}

	@Test
	void detectsDevicesFromHeadersThenUserAgent() {
		// The Windows User-Agent alone would read as desktop, yet the custom headers win: the
		// result is mobile on ios, by custom-header, and no User-Agent is recorded in that case.
		DeviceInfo custom = detect("Mozilla/5.0 (Windows NT 10.0)", "Mobile", "ios");
		assertThat(custom.isMobile()).isTrue();
		assertThat(custom.getPlatform()).isEqualTo("ios");
		assertThat(custom.getDetectionMethod()).isEqualTo("custom-header");
		assertThat(custom.getUserAgent()).isNull();

		// The expected model keeps the word after Pixel whole but drops what follows it, so Pixel
		// 8 Pro becomes Google Pixel 8 while Pixel 3a stays Pixel 3a.
		DeviceInfo pixel = detect("Mozilla/5.0 (Linux; Android 14; Pixel 8 Pro)", null, null);
		assertThat(pixel.getDeviceModel()).isEqualTo("Google Pixel 8");
		assertThat(pixel.getClientType()).isEqualTo("mobile");
		assertThat(detect("Mozilla/5.0 (Linux; Android 13; SM-G981B) AppleWebKit", null, null).getDeviceModel()).isEqualTo("Samsung SM-G981B");
		assertThat(detect("Mozilla/5.0 (Linux; Android 12; Pixel 3a)", null, null).getDeviceModel()).isEqualTo("Google Pixel 3a");
		assertThat(detect("Mozilla/5.0 (iPad; CPU OS 17_0 like Mac OS X)", null, null).getDeviceModel()).isEqualTo("iPad");

		// Mac OS X maps to the mac platform, not mobile, with client type web.
		DeviceInfo desktop = detect("Mozilla/5.0 (Macintosh; Intel Mac OS X 14_0)", null, null);
		assertThat(desktop.isMobile()).isFalse();
		assertThat(desktop.getPlatform()).isEqualTo("mac");
		assertThat(desktop.getClientType()).isEqualTo("web");

		// With no headers at all, the method is none and the platform is unknown rather than null.
		DeviceInfo none = detect(null, null, null);
		assertThat(none.getDetectionMethod()).isEqualTo("none");
		assertThat(none.getPlatform()).isEqualTo("unknown");
	}

	@Test
	void fileModelIsValidOnlyWhenSavedWithItsKeyData() {
		FileModel model = new FileModel("1a.txt", "text/plain", "bucket", "u@x", true, "a.txt", 3L);
		FileModel saved = new FileModel();
		// Gives the source model id 5 by reflection; copy has to carry it over, since saved is
		// valid only with it.
		org.springframework.test.util.ReflectionTestUtils.setField(model, "id", 5L);
		saved.copy(model);
		assertThat(saved.isValid()).isTrue();
		// A location of only spaces counts as blank.
		saved.setLocation("  ");
		assertThat(saved.isValid()).isFalse();
		saved.setLocation("bucket");
		saved.setType("");
		assertThat(saved.isValid()).isFalse();
		// With location and type restored, id 0 alone makes the model invalid.
		org.springframework.test.util.ReflectionTestUtils.setField(saved, "id", 0L);
		saved.setType("text/plain");
		assertThat(saved.isValid()).isFalse();
	}
}
