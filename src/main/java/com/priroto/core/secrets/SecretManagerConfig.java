/*
 * Declares one ISecretManager factory per profile combination: prod with aws, gcp or az, dev with
 * or without aws, and stage with aws. Spring evaluates each @Profile expression at startup and
 * creates only the beans whose expression matches, so the active profiles pick the implementation
 * that SecretsService receives. Each factory method logs which combination matched before it
 * constructs its manager.
 */
package com.priroto.core.secrets;

import com.priroto.core.logger.ILogger;
import com.priroto.core.secrets.aws.AWSSecretManager;
import com.priroto.core.secrets.aws.DevAWSSecretManager;
import com.priroto.core.secrets.aws.StageAWSSecretManager;
import com.priroto.core.secrets.az.AzSecretManager;
import com.priroto.core.secrets.gcp.GCPSecretManager;
import com.priroto.core.secrets.local.DefaultSecretManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
public class SecretManagerConfig {
    private ILogger log = new ILogger(SecretManagerConfig.class);

    /*********************
     *  PROD
     */
    @Bean
    @Profile("prod && aws")
    public ISecretManager awsSecretManager() {
        log.infoWithSeparator("SecretManagerConfig.awsSecretManager()--> Profile is Prod & AWS!");
        return new AWSSecretManager();
    }

    @Bean
    @Profile("prod && gcp")
    public ISecretManager gcpSecretManager() {
        log.infoWithSeparator("SecretManagerConfig.gcpSecretManager()--> Profile is Prod & GCP!");
        return new GCPSecretManager();
    }

    @Bean
    @Profile("prod && az")
    public ISecretManager azSecretManager() {
        log.infoWithSeparator("SecretManagerConfig.azSecretManager()--> Profile is Prod & Az!");
        return new AzSecretManager();
    }

    /*********************
     *  DEV
     */
    @Bean
    @Profile("dev && !aws")
    public ISecretManager defaultSecretManager() {
        log.infoWithSeparator("SecretManagerConfig.defaultSecretManager()--> Profile is Local/Laptop!");
        return new DefaultSecretManager();
    }

    @Bean
    @Profile("dev && aws")
    public ISecretManager devAWSSecretManager() {
        log.infoWithSeparator("SecretManagerConfig.devAWSSecretManager()--> Profile is Local/Laptop & AWS!");
        return new DevAWSSecretManager();
    }

    /*********************
     *  STAGE
     */
    @Bean
    @Profile("stage && aws")
    public ISecretManager stageAWSSecretManager() {
        log.infoWithSeparator("SecretManagerConfig.stageAWSSecretManager()--> Profile is Stage & AWS!");
        return new StageAWSSecretManager();
    }

}
