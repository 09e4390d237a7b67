/*
 * Holds a JWT secret and token expiry values; getInstance lazily creates one static instance that
 * callers share, while JSON parsing can build separate copies.
 */
package com.priroto.core.aws;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class AwsOtherSecrets implements IAwsSecrets{
	private AwsOtherSecrets() {
		
	}
	
	private String jwttokensecret;
	private String jwtTokenExpiryHours;
	private double jwtTokenExpiryHoursNumber;

	
	private static AwsOtherSecrets secrets;
	
	public static final AwsOtherSecrets getInstance() {
		if(secrets == null) {
			secrets = new AwsOtherSecrets();
		}
		
		return secrets;
	}
}
