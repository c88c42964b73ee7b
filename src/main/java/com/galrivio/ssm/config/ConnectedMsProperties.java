/*
 * Holds connection settings read from the ssm.connected-ms.* properties through Spring @Value
 * injection. Each field has a default that applies when its property is absent. Other beans read
 * the values through the getters, and the setters let a caller replace any value after injection.
 */
package com.galrivio.ssm.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ConnectedMsProperties {

    /**
     * Defaults to the loopback address on port 8443 when ssm.connected-ms.pa-api-base-url is not
     * configured.
     */
    @Value("${ssm.connected-ms.pa-api-base-url:https://127.0.0.1:8443}")
    private String paApiBaseUrl;

    @Value("${ssm.connected-ms.oauth-client-credentials:OAUTH_CLIENT_CREDENTIALS_PLACEHOLDER}")
    private String oauthClientCredentials;

    @Value("${ssm.connected-ms.pa-username:PA_USERNAME_PLACEHOLDER}")
    private String paUsername;

    @Value("${ssm.connected-ms.pa-password:PA_PASSWORD_PLACEHOLDER}")
    private String paPassword;

    /**
     * Converted from the property text to an int at injection, so a non-numeric value makes bean
     * creation fail. Without the property it is 30.
     */
    @Value("${ssm.connected-ms.refresh-interval-minutes:30}")
    private int refreshIntervalMinutes;

    @Value("${ssm.connected-ms.ms-ssm-port:9443}")
    private int msSsmPort;

    public String getPaApiBaseUrl() { return paApiBaseUrl; }
    public void setPaApiBaseUrl(String paApiBaseUrl) { this.paApiBaseUrl = paApiBaseUrl; }

    public String getOauthClientCredentials() { return oauthClientCredentials; }
    public void setOauthClientCredentials(String oauthClientCredentials) { this.oauthClientCredentials = oauthClientCredentials; }

    public String getPaUsername() { return paUsername; }
    public void setPaUsername(String paUsername) { this.paUsername = paUsername; }

    public String getPaPassword() { return paPassword; }
    public void setPaPassword(String paPassword) { this.paPassword = paPassword; }

    public int getRefreshIntervalMinutes() { return refreshIntervalMinutes; }
    public void setRefreshIntervalMinutes(int refreshIntervalMinutes) { this.refreshIntervalMinutes = refreshIntervalMinutes; }

    public int getMsSsmPort() { return msSsmPort; }
    public void setMsSsmPort(int msSsmPort) { this.msSsmPort = msSsmPort; }
}
