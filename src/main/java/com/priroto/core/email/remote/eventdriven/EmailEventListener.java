package com.priroto.core.email.remote.eventdriven;

import com.priroto.core.email.remote.EmailMessage;
import com.priroto.core.user.util.UserUtility;

import java.net.URI;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;

/**
 * Failures never reach the event publisher: the send result is only logged, never returned or
 * thrown.
 */
// Not a bean: EmailServiceClient handles EmailEvent, so each email is sent once.
public class EmailEventListener {
	private final Logger log = LogManager.getLogger(EmailEventListener.class);  
	private static final String CLASS_NAME = EmailEventListener.class.getSimpleName();

	@Autowired
    private UserUtility userUtility;	
	
    @EventListener
    public void handleUserEvent(EmailEvent event) {
    	log.debug(CLASS_NAME +  ".handleUserEvent()--> Email event received. " + event.getMessage());
        sendEmailUtility(userUtility, log, event.getMessage());
    }

	/**
	 * Returns true only when the remote endpoint answers exactly 200. Any exception, including a
	 * blank user name, is caught and turns into false.
	 */
	private boolean sendEmailUtility(UserUtility infUtil, Logger logger, EmailMessage eMessage) {
		String userName = eMessage.getUserName();
		String subject = eMessage.getSubject();
		String message = eMessage.getMessage();
		String urlString = eMessage.getURLString();

		String methodName = "sendEmailUtility";
		logger.debug(CLASS_NAME + "." + methodName + " :: eMessage = "
			+ eMessage + " :: urlString = " + urlString + " :: thread name = "
			+ Thread.currentThread().getName()); 
		
		String endpoint = ""; 
		try {			
			// The token is issued for the message's own user name, not the logged-in user. A null
			// or blank name throws here and ends in the catch.
			String bearerToken = infUtil.getToken(userName);
			// Add parameters to the URL
			URI uri = new URIBuilder(urlString)
				.addParameter("subject", subject)
				.addParameter("message", message)
				.build();		
			// Construct the full URL
			endpoint = uri.toString();				

	        // Create a new HttpPost request to the endpoint
	        HttpPost request = new HttpPost(endpoint); 		
	        // Set the Bearer token in the header
	        request.addHeader("content-type", "application/json");        
	        request.setHeader("Authorization", "Bearer " + bearerToken);

	        // Execute the request and get the response; client and response are closed after use
	        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
	        		CloseableHttpResponse response = httpClient.execute(request)) {
	        
	        // Other 2xx codes such as 201 or 204 count as failure here.
	        boolean returnVal = (response.getStatusLine().getStatusCode() == 200);
    	    if (returnVal) {
    	    	logger.debug(CLASS_NAME + "." + methodName
    	    		+ " Email successfully sent: eMessage : " + eMessage + " :: response code = "
    	    		+ response.getStatusLine().getStatusCode());
    	    } else {
    	    	logger.error(CLASS_NAME + "." + methodName
    	    		+ " eMessage : " + eMessage
    	    		+ " :: response code = " + response.getStatusLine().getStatusCode()
    	    		+ " :: endpoint = " + endpoint);
    	    }
    	    return returnVal;
	        }
	    } catch (Exception e) {
            logger.error(CLASS_NAME + "." + methodName 
            	+ " :: " + e.getMessage()
	            + " :: " + eMessage);
	    	return false;
	    }
	}	
}
