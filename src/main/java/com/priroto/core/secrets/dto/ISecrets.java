package com.priroto.core.secrets.dto;

/**
 * This interface act as a contract (agreement) for Secret POJO objects, for example, {@link DBSecrets}. There are no methods as such, but using this 
 * interface as reference helps to connect various Secrets, like we don't have to create separate method for fetching data base secrets, rabbitMQ secrets 
 * and so on. We will use implementation of {@link ISecrets} and cast to appropriate class as required.
 */
public interface ISecrets {
	
}
