/*
 * Fetches a user's details from a remote auth service over HTTP. It builds the URL from the
 * configured auth base URL, request mapping, user endpoint and the user name. It sends a GET
 * request with a bearer token from PrirotoUtility for that user and returns the response body as a
 * UserDetailsDto. A blank name or any failure is logged and gives null, so callers must check for
 * null instead of catching an exception.
 */
package com.priroto.core.user;

import com.priroto.core.user.dto.UserDetailsDto;
import com.priroto.core.util.PrirotoUtility;

import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class RemoteUserService {
    final Logger log = LogManager.getLogger(RemoteUserService.class);

    @Value("${priroto.auth.getuser.endpoint}")
    private String userEndpoint;
    @Value("${priroto.auth.url}")
    private String prirotoAuthUrl;
    @Value("${myapp.rom.request.mapping}")
    private String requestMapping;
    @Value("${priroto.token.inter.api.communication}")
    private String infuserTokenInterApiCommunication;

    public UserDetailsDto getUser(String userName) {
        return this.getUserRemote(userName);
    }

    private UserDetailsDto getUserRemote(String userName) {
        log.debug("RemoteUserService.getUserRemote() :: user name : "+userName);
        // A null name, or one that is only whitespace, gives null without a remote call.
        if( userName == null || userName.trim().length() < 1 ) {
            log.error("RemoteUserService.getUserRemote() :: User Name is empty/invalid. user name : "+userName);
            return null;
        }
        // The parts are joined with no separators, so the configured values must carry their own
        // slashes. The user name is added as it is, with no encoding.
        String urlString = this.prirotoAuthUrl+requestMapping+ this.userEndpoint +userName;
        String endpoint = "";
        try {
            // URL parsing rejects a malformed string with MalformedURLException, which goes to the
            // catch below. endpoint is kept for the error log.
            URL url = new URL(urlString);
            endpoint = url.toString();
            String bearerToken = PrirotoUtility.getInstance().getToken(userName);
            // RestTemplate's default error handler throws on 4xx and 5xx replies, so those also
            // end in the catch and give null.
            RestTemplate restTemplate = new RestTemplate();
            HttpHeaders requestHeaders = new HttpHeaders();
            requestHeaders.setBearerAuth(bearerToken);
            requestHeaders.setContentType(MediaType.APPLICATION_JSON);
            // The request has no body; only the auth and content-type headers are sent.
            HttpEntity<String> requestEntity = new HttpEntity<>(null, requestHeaders);
            ResponseEntity<UserDetailsDto> response = restTemplate.exchange(endpoint, HttpMethod.GET, requestEntity, UserDetailsDto.class);
            // Can be null when the reply has no body.
            return response.getBody();
        }
		catch(Exception e) {
            log.error(  "RemoteUserService.getUserRemote()"+e.getMessage()+" urlString = "+urlString+" :: endpoint = "+endpoint);
        }
        return null;
    }
}
