/*
 * Builds the single OpenAPI document bean that Spring uses for the API documentation. It fills in
 * the title, description, contact and the configured version. It also declares HTTP basic
 * authentication as a named security scheme and requires that scheme globally.
 */
package com.galrivio.ssm.config;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * OpenAPI/Swagger configuration for SSM API documentation.
 */
@Configuration
public class OpenApiConfig {

    /**
     * Falls back to 0.0.1 when ssm.application.version is not set.
     */
    @Value("${ssm.application.version:0.0.1}")
    private String appVersion;

    @Bean
    public OpenAPI ssmOpenAPI() {
        // Both addSecurityItem and schemaRequirement use this key, so the global requirement
        // resolves to the basic scheme only while the two names match.
        final String securitySchemeName = "basicAuth";

        return new OpenAPI()
                .info(new Info()
                        .title("SSM — Example Vendor Support and Maintenance API")
                        .description("REST API for managing PA applications, certificates, MySQL, " +
                                "JRE/JAR updates, and SSM configuration.")
                        .version(appVersion)
                        .contact(new Contact()
                                .name("Example Vendor")
                                .url("https://www.vendor.example")))
                .addSecurityItem(new SecurityRequirement().addList(securitySchemeName))
                .schemaRequirement(securitySchemeName, new SecurityScheme()
                        .name(securitySchemeName)
                        .type(SecurityScheme.Type.HTTP)
                        .scheme("basic"));
    }
}
