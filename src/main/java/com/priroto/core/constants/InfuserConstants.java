package com.priroto.core.constants;

/**
 *
 * Constants used by Priroto Core Lib.
 *
 */
public class InfuserConstants {

	/**
	 * The private constructor keeps this a holder of static constants only.
	 */
	private InfuserConstants() {
		// Keep it hidden from instantiation.
	}
	/**
	 * Application's "Authorization" Header under HTTP Mechanism.
	 */
	public static final String STATIC_TEXT_AUTHORIZATION = "Authorization";

	/**
	 * OS Line Separator.
	 */
	public static final String STATIC_NAME_LINE_SEPARATOR = "line.separator";

	/**
	 * "Bearer"
	 */
	public static final String STATIC_TEXT_BEARER = "Bearer";

	public static final String STATIC_TEXT_ACTIVE_PROFILE_DEV = "dev";

	/**
	 * This region is a fixed value and is not read from configuration.
	 */
	public static final String STATIC_TEXT_ACTIVE_AWS_REGION = "us-east-1";
}
