/*
 * Builds the AmazonS3 client bean that the S3 storage service injects, pointing it either at the
 * real AWS region or at a configured S3-compatible endpoint.
 */
package com.priroto.core.aws.s3;

import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AwsS3Config {
	
	/**
	 * Region name shared with the secrets-manager setting; it is the client region for AWS, or the
	 * signing region when an endpoint is set.
	 */
	@Value("${spring.aws.secretsmanager.region}")
	String region;

	/**
	 * Optional S3-compatible endpoint (path-style access, unchunked uploads), such as a local replacement; unset for
	 * real AWS.
	 */
	@Value("${priroto.file.aws.s3.endpoint:}")
	String endpoint;
	
	@Bean
	public AmazonS3 amazonS3Client() {
		if (!endpoint.isBlank()) {
			return AmazonS3ClientBuilder.standard().withEndpointConfiguration(new EndpointConfiguration(endpoint, region))
					.withPathStyleAccessEnabled(true).withChunkedEncodingDisabled(true).build();
		}
		return AmazonS3ClientBuilder.standard().withRegion(Regions.fromName(region)).build();
	}
}
