/*
 * Calls GET /api/about with the authenticated client and checks the version, a javaVersion equal
 * to the running JVM's, and that ssmIdentity is absent. The same call through the client without
 * credentials must get 401.
 */
package com.galrivio.ssm;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class AboutTest extends ApiTestBase {

    /**
     * This injected template carries no credentials, unlike the one api() returns, so it shows how
     * an anonymous caller is treated.
     */
    @Autowired
    private TestRestTemplate anonymous;

    @Test
    void aboutAnswersTheConfiguredUserOnly() {
        ResponseEntity<Map> about = api().getForEntity("/api/about", Map.class);
        assertThat(about.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(about.getBody()).containsEntry("version", "1.0.0")
                .containsEntry("javaVersion", System.getProperty("java.version"))
                .doesNotContainKey("ssmIdentity");

        assertThat(anonymous.getForEntity("/api/about", String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }
}
