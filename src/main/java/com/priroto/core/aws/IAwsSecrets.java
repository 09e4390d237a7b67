/*
 * Marker interface with no members, implemented by secrets holders such as AwsOtherSecrets.
 */
package com.priroto.core.aws;

public interface IAwsSecrets {
	
}
