/*
 * Gives Spring Security one OIDC client registration, under the id "ssm-oidc", built from the live
 * OidcSettingsConfig values. findByRegistrationId first checks the id and the enabled flag. It
 * then compares a fingerprint of every setting with the one cached and calls buildRegistration
 * only when they differ. buildRegistration reads the issuer's discovery metadata and then applies
 * the configured endpoints, redirect, client authentication and scopes. The cached registration
 * and fingerprint are volatile fields shared by all callers, and iterator reuses the same lookup.
 * Build failures are logged and yield null.
 */
package com.galrivio.ssm.security;

import java.util.Iterator;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.registration.ClientRegistrations;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;

public class DynamicClientRegistrationRepository implements ClientRegistrationRepository, Iterable<ClientRegistration> {

    private static final Logger logger = LoggerFactory.getLogger(DynamicClientRegistrationRepository.class);
    private static final String REGISTRATION_ID = "ssm-oidc";

    private final OidcSettingsConfig config;
    /**
     * Set only after a successful build, together with cachedFingerprint; a failed build leaves
     * both as they were.
     */
    private volatile ClientRegistration cachedRegistration;
    private volatile String cachedFingerprint;

    public DynamicClientRegistrationRepository(OidcSettingsConfig config) {
        this.config = config;
    }

    @Override
    public ClientRegistration findByRegistrationId(String registrationId) {
        // Any other id returns null, so Spring treats it as an unknown registration.
        if (!REGISTRATION_ID.equals(registrationId)) {
            return null;
        }
        // Disabling OIDC hides the registration at once, even when one is cached; the cache itself
        // is left untouched.
        if (!config.isOidcEnabled()) {
            return null;
        }

        // Reuse the cached registration as long as the settings have not changed
        String fingerprint = buildFingerprint();
        // The fingerprint is rebuilt on every lookup, so a setter call on the config takes effect
        // on the next request without a restart.
        if (cachedRegistration != null && fingerprint.equals(cachedFingerprint)) {
            return cachedRegistration;
        }

        try {
            ClientRegistration registration = buildRegistration();
            cachedRegistration = registration;
            cachedFingerprint = fingerprint;
            logger.debug("Built new OIDC ClientRegistration (issuer: {})", config.getIssuerUrl());
            return registration;
        } catch (Exception e) {
            logger.error("Failed to build OIDC ClientRegistration: {}", e.getMessage());
            return null;
        }
    }

    /**
     * The current registration, or none while OIDC is off or it cannot be built. Spring lists these
     * on its login page and, with one, sends a browser straight to the provider.
     */
    @Override
    public Iterator<ClientRegistration> iterator() {
        // Stream.ofNullable turns a null result into an empty iterator rather than one that yields
        // null.
        return Stream.ofNullable(findByRegistrationId(REGISTRATION_ID)).iterator();
    }

    private ClientRegistration buildRegistration() {
        String issuerUri = config.getIssuerUrl();
        // Thrown here and caught in findByRegistrationId, which turns it into a null result.
        if (issuerUri == null || issuerUri.isBlank()) {
            throw new IllegalStateException("OIDC issuer URI is not configured");
        }

        // fromIssuerLocation fetches the provider metadata from the issuer. The builder calls
        // after it replace the discovered values with the configured URLs.
        ClientRegistration.Builder builder = ClientRegistrations.fromIssuerLocation(issuerUri)
                .registrationId(REGISTRATION_ID)
                .clientId(config.getClientId())
                .clientSecret(config.getClientSecret())
                .clientName("SSM Single Sign-On")
                .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
                .jwkSetUri(config.getJwkUrl())
                .authorizationUri(config.getAuthorizationUrl())
                .tokenUri(config.getTokenUrl());

        String redirectUrl = config.getRedirectUrl();
        if (redirectUrl != null && !redirectUrl.isBlank()) {
            // With redirectUrl "X" the redirect becomes "X/login/oauth2/code/ssm-oidc". A blank
            // value keeps whatever redirect the builder already holds.
            builder.redirectUri(redirectUrl + "/login/oauth2/code/" + REGISTRATION_ID);
        }

        // Marks the client as public, so no secret is sent to the token endpoint; otherwise the
        // builder's existing method stays.
        if(!config.isUseClientSecret()){
            builder.clientAuthenticationMethod(ClientAuthenticationMethod.NONE);
        }

        String scope = config.getScope();
        if (scope != null && !scope.isBlank()) {
            // The split trims spaces around commas, so "openid, email ,profile" gives openid,
            // email and profile.
            builder.scope(scope.split("\\s*,\\s*"));
        } else {
            builder.scope("openid", "email", "profile");
        }

        return builder.build();
    }

    // Joins all settings that affect the registration into one comparable string
    private String buildFingerprint() {
        // This includes verifyUrl, which feeds getIssuerUrl, and logoutUrl and tenantId, which
        // buildRegistration never reads. A change to any of them still forces a rebuild.
        return String.join("|",
                String.valueOf(config.isOidcEnabled()),
                nullSafe(config.getIssuerUrl()),
                nullSafe(config.getClientId()),
                nullSafe(config.getClientSecret()),
                nullSafe(config.getScope()),
                nullSafe(config.getAuthorizationUrl()),
                nullSafe(config.getTokenUrl()),
                nullSafe(config.getJwkUrl()),
                nullSafe(config.getRedirectUrl()),
                nullSafe(config.getVerifyUrl()),
                nullSafe(config.getLogoutUrl()),
                String.valueOf(config.isUseClientSecret()),
                nullSafe(config.getTenantId())
        );
    }

    /**
     * Maps null to an empty string, so a null setting and an empty one give the same fingerprint.
     */
    private static String nullSafe(String s) {
        return s != null ? s : "";
    }
}
