/*
 * Turns each EmailEvent published in the Spring context into an HTTP POST. The listener hands the
 * message to sendEmailUtility. That method rejects null or invalid messages, fetches a bearer
 * token for the message's user name from JWTTokenServiceClient, serializes the whole message to
 * JSON and posts it to the URL the message itself carries. Only a 202 reply counts as delivered.
 * Every outcome is reported through the logger, since the listener ignores the boolean result.
 */
package com.priroto.core.email.remote.eventdriven;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.priroto.core.email.remote.EmailMessage;
import com.priroto.core.security.jwt.JWTTokenServiceClient;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class EmailServiceClient {

    private final Logger log = LogManager.getLogger(EmailServiceClient.class);
    private static final String CLASS_NAME = EmailServiceClient.class.getSimpleName();

    private JWTTokenServiceClient authClientService;

    public EmailServiceClient(JWTTokenServiceClient authClientService) {
        this.authClientService = authClientService;
    }

    /**
     * Spring calls this for every EmailEvent; the send result is dropped, so a failed delivery is
     * visible only in the error log.
     */
    @EventListener
    public void handleUserEvent(EmailEvent event)  {
        log.debug("{}.handleUserEvent()--> Email event received. {}", CLASS_NAME, event.getMessage());
        sendEmailUtility(log, event.getMessage());
    }

    /**
     * Returns false on a null or invalid message, on any non-202 status and on any exception,
     * including a token lookup, serialization or connection failure.
     */
    private boolean sendEmailUtility(Logger logger, EmailMessage eMessage) {
        String methodName = "sendEmailUtility";

        // Checking for null or invalid messages
        if (eMessage == null || !eMessage.isValid()) {
            logger.error("{}.{} :: Invalid EmailMessage: {}", CLASS_NAME, methodName, eMessage);
            return false;
        }

        String userName = eMessage.getUserName();
        String urlString = eMessage.getURLString();
        logger.debug("{}.{} :: eMessage = " + eMessage + " :: urlString = {} :: thread name = {}", CLASS_NAME, methodName, urlString, Thread.currentThread().getName());

        try {
            // A token is fetched for every message; if the lookup throws, the catch below returns
            // false before any request is built.
            String bearerToken = authClientService.getActiveToken(userName);

            ObjectMapper mapper = new ObjectMapper();
            StringEntity entity = new StringEntity(mapper.writeValueAsString(eMessage), ContentType.APPLICATION_JSON);

            HttpPost request = new HttpPost(urlString);
            request.setEntity(entity);
            request.addHeader("content-type", "application/json");
            request.setHeader("Authorization", "Bearer " + bearerToken);

            // Client and response are closed after use.
            try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
                    CloseableHttpResponse response = httpClient.execute(request)) {

            // Only 202 Accepted is success: a 200 or 201 reply still returns false and is logged
            // as an error together with the endpoint.
            boolean returnVal = response.getStatusLine().getStatusCode() == 202;
            if(returnVal){
                logger.debug("{}.{} Email successfully queued: eMessage : {} :: response code = {}", CLASS_NAME, methodName, eMessage, response.getStatusLine().getStatusCode());
            } else {
                logger.error("{}.{} eMessage : {} :: response code = {} :: endpoint = {}", CLASS_NAME, methodName, eMessage, response.getStatusLine().getStatusCode(), urlString);
            }
            return returnVal;
            }
        } catch (Exception e) {
            logger.error("{}.{}() :: {} ", CLASS_NAME, methodName, eMessage, e);
            return false;
        }
    }

}
