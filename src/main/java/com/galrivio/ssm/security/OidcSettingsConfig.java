/*
 * Holds the OIDC login settings as a Spring component. Values are filled from properties at
 * startup and stay changeable later through setters. DynamicClientRegistrationRepository reads
 * these getters on each lookup, so a setter change shows up in its next fingerprint. The issuer
 * URL is not a property. It is derived lazily from verifyUrl and cleared whenever setVerifyUrl
 * runs. Several placeholders have no default, so those properties must be defined for the bean to
 * be created.
 */
package com.galrivio.ssm.security;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class OidcSettingsConfig {

    /**
     * Defaults to false, so OIDC stays off unless the property is set.
     */
    @Value("${ssm.security.oidc.enabled:false}")
    private boolean oidcEnabled;

    /**
     * Falls back to ADMIN when the property is absent.
     */
    @Value("${ssm.security.oidc.default-role:ADMIN}")
    private String defaultRole;

    /**
     * The empty default yields "" rather than null; the same applies to the client secret.
     */
    @Value("${spring.security.oauth2.client.registration.ssm-oidc.client-id:}")
    private String clientId;

    @Value("${spring.security.oauth2.client.registration.ssm-oidc.client-secret:}")
    private String clientSecret;

    /**
     * The comma-separated default matches the comma split applied to scopes in
     * DynamicClientRegistrationRepository.
     */
    @Value("${spring.security.oauth2.client.registration.ssm-oidc.scopes:openid,email,profile}")
    private String scope;

    /**
     * No default, so the property must be present; the same holds for the other provider URLs,
     * use.client.secret and tenant.id.
     */
    @Value("${spring.security.oauth2.client.provider.ssm-oidc.redirect.url}")
    private String redirectUrl;

    public String getRedirectUrl(){ return this.redirectUrl;}

    public void setRedirectUrl(String redirectUrl){ this.redirectUrl = redirectUrl;}

    @Value("${spring.security.oauth2.client.provider.ssm-oidc.verify.url}")
    private String verifyUrl;

    public String getVerifyUrl(){ return this.verifyUrl;}

    /**
     * Clearing issuerUrl forces getIssuerUrl to derive it again from the new value; without this
     * the old issuer would be kept.
     */
    public void setVerifyUrl(String verifyUrl){ this.verifyUrl = verifyUrl; this.issuerUrl = null;}

    @Value("${spring.security.oauth2.client.provider.ssm-oidc.authorization.url}")
    private String authorizationUrl;

    public String getAuthorizationUrl(){ return this.authorizationUrl;}

    public void setAuthorizationUrl(String authorizationUrl){ this.authorizationUrl = authorizationUrl;}

    @Value("${spring.security.oauth2.client.provider.ssm-oidc.token.url}")
    private String tokenUrl;

    public String getTokenUrl(){ return this.tokenUrl;}

    public void setTokenUrl(String tokenUrl){ this.tokenUrl = tokenUrl;}

    @Value("${spring.security.oauth2.client.provider.ssm-oidc.jwk.url}")
    private String jwkUrl;

    public String getJwkUrl(){ return this.jwkUrl;}

    public void setJwkUrl(String jwkUrl){ this.jwkUrl = jwkUrl;}

    /**
     * Not injected. getIssuerUrl derives it from verifyUrl.
     */
    private String issuerUrl = null;

    @Value("${spring.security.oauth2.client.provider.ssm-oidc.logout.url}")
    private String logoutUrl;

    public String getLogoutUrl(){ return this.logoutUrl;}

    public void setLogoutUrl(String logoutUrl){ this.logoutUrl = logoutUrl;}

    /**
     * When false, DynamicClientRegistrationRepository registers the client with no client
     * authentication.
     */
    @Value("${spring.security.oauth2.client.provider.ssm-oidc.use.client.secret}")
    private boolean useClientSecret;

    public boolean isUseClientSecret(){ return  this.useClientSecret; }

    public void setUseClientSecret(boolean useClientSecret){ this.useClientSecret = useClientSecret;}

    @Value("${spring.security.oauth2.client.registration.ssm-oidc.tenant.id}")
    private String tenantId;

    public String getTenantId(){ return this.tenantId;}

    public void setTenantId(String tenantId){ this.tenantId = tenantId;}

    public boolean isOidcEnabled() {
        return oidcEnabled;
    }

    public String getDefaultRole() {
        return defaultRole;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getScope() {
        return scope;
    }

    /**
     * When set to false, DynamicClientRegistrationRepository returns no registration on its next
     * lookup.
     */
    public void setOidcEnabled(boolean oidcEnabled) {
        this.oidcEnabled = oidcEnabled;
    }

    public void setDefaultRole(String defaultRole) {
        this.defaultRole = defaultRole;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    // Issuer is derived from the discovery URL by stripping the well-known suffix
    public String getIssuerUrl(){
        // Computed once and kept until setVerifyUrl changes the discovery URL. A verifyUrl
        // of "X/.well-known/openid-configuration" gives "X". A null verifyUrl leaves it null, and
        // it is retried on each call.
        if(issuerUrl == null){
            // String.replace removes every occurrence of the suffix, not just a trailing one. A
            // verifyUrl without the suffix becomes the issuer unchanged.
            issuerUrl = (verifyUrl != null) ? this.verifyUrl.replace("/.well-known/openid-configuration", "") : null;
        }
        return this.issuerUrl;
    }
}
