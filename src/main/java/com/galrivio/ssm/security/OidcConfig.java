/*
 * Registers DynamicClientRegistrationRepository as the ClientRegistrationRepository bean, passing
 * it the shared OidcSettingsConfig so OIDC login always reads current settings.
 */
package com.galrivio.ssm.security;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;

@Configuration
public class OidcConfig {
    @Bean
    public ClientRegistrationRepository clientRegistrationRepository(OidcSettingsConfig oidcSettingsConfig) {
        return new DynamicClientRegistrationRepository(oidcSettingsConfig);
    }
}
