package com.galrivio.ssm;

import com.galrivio.ssm.security.OidcSettingsConfig;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;

@Configuration
@EnableWebSecurity
public class SecurityConfig {

    // Access configuration properties
    @Value("${ssm.security.username:admin}")
    private String username;

    /**
     * Without the username and roles properties the single user is admin with role ADMIN. The
     * password has no built-in default: application.properties in the jar sets it.
     */
    @Value("${ssm.security.password}")
    private String password;

    /**
     * Comma-separated and not trimmed. User.roles adds the ROLE_ prefix itself and rejects values
     * that already start with it.
     */
    @Value("${ssm.security.roles:ADMIN}")
    private String roles;

    /**
     * Defines the security filter chain for HTTP request authorization.
     *
     * @param http The HttpSecurity object to configure.
     * @return The built SecurityFilterChain object.
     * @throws Exception If an error occurs during security configuration.
     */
    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http, OidcSettingsConfig oidcSettingsConfig,
                                           ClientRegistrationRepository clientRegistrationRepository) throws Exception {
        // Only /api/health is open. Every other path, including unknown ones, needs HTTP Basic
        // credentials, and with CSRF off, state-changing requests need no token.
        http
            // Disable CSRF protection
            .csrf(csrf -> csrf.disable())
            .authorizeHttpRequests(auth -> auth
                // Allow anyone to access the /api/health endpoint
                .requestMatchers("/api/health").permitAll()
                // All other requests require authentication
                .anyRequest().authenticated()
            )
            // Enable HTTP Basic Authentication
            .httpBasic();
        // Single sign-on through the live OIDC registration, when enabled
        if (oidcSettingsConfig.isOidcEnabled()) {
            http.oauth2Login(oauth2 -> oauth2.clientRegistrationRepository(clientRegistrationRepository));
        }

        return http.build();
    }

    /**
     * Configures an INMEMORY UserDetailsService for a single user.
     *
     * @return The UserDetailsService instance.
     */
    @Bean
    public UserDetailsService userDetailsService() {
        // Decode the password if it is Base64-encoded
        String decodedPassword;
        try {
            // A value is taken as Base64 only when it decodes to valid UTF-8, so a plain password
            // that merely fits the Base64 alphabet and length is used as it is.
            byte[] decodedBytes = Base64.getDecoder().decode(password);
            decodedPassword = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(decodedBytes)).toString();
        } catch (IllegalArgumentException | CharacterCodingException e) {
            // If password is not Base64-encoded, use it as-is
            decodedPassword = password;
        }

        // Create a single in-memory user
        UserDetails adminUser = User.builder()
            .username(username)
            .password(passwordEncoder().encode(decodedPassword))
            .roles(roles.split(","))
            .build();

        // The password is BCrypt-hashed once at startup, and only the hash goes into the manager.
        return new InMemoryUserDetailsManager(adminUser);
    }

    /**
     * Bean for PasswordEncoder.
     *
     * @return The PasswordEncoder bean.
     */
    @Bean
    public PasswordEncoder passwordEncoder() {
        // Called directly from userDetailsService. Inside a @Configuration class that call returns
        // this same bean.
        return new BCryptPasswordEncoder();
    }

}
