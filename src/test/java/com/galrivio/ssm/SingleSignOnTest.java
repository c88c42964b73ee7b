/*
 * Starts the application with OIDC sign-in on and a loopback HTTP server acting as the issuer,
 * whose URLs are registered as properties before the context is built. The tests check three
 * things: the advertised login URL redirects to the issuer's authorize endpoint with the client
 * id; a browser request without credentials reaches that endpoint within three redirects while
 * api() calls still get 200; and changing the verify URL on the settings bean at runtime changes
 * the registration's issuer. The issuer server is static shared state, started while properties
 * are registered and stopped after all tests.
 */
package com.galrivio.ssm;

import static org.assertj.core.api.Assertions.assertThat;

import com.galrivio.ssm.security.OidcSettingsConfig;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Sign-in with OIDC on: the issuer's discovery document is served on loopback by this test.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "ssm.security.oidc.enabled=true", "spring.security.oauth2.client.registration.ssm-oidc.client-id=ssm-client",
        // A plain password that also fits Base64: Basic sign-in takes it as it is
        "ssm.security.password=ssmadmin"})
class SingleSignOnTest extends ApiTestBase {

    // Static because the @DynamicPropertySource method is static and runs before the context
    // exists; every test reads its bound port.
    private static HttpServer issuer;

    @LocalServerPort
    private int port;

    @Autowired
    private OidcSettingsConfig settings;

    @Autowired
    private ClientRegistrationRepository registrations;

    @DynamicPropertySource
    static void issuerOnLoopback(DynamicPropertyRegistry registry) throws Exception {
        // Port 0 makes the system choose a free port, so base is built from the port actually
        // bound.
        issuer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + issuer.getAddress().getPort();
        // Any path ending in the well-known suffix is an issuer: /second/.well-known/... is issuer base/second
        issuer.createContext("/", exchange -> {
            // The root discovery path strips to an empty suffix, so the issuer is base itself,
            // which is what the runtime test first expects.
            String discovery = "{\"issuer\":\"" + base + exchange.getRequestURI().getPath().replace("/.well-known/openid-configuration", "")
                    + "\",\"authorization_endpoint\":\"" + base + "/authorize\","
                    + "\"token_endpoint\":\"" + base + "/token\",\"jwks_uri\":\"" + base + "/jwks\","
                    + "\"response_types_supported\":[\"code\"],\"subject_types_supported\":[\"public\"],"
                    + "\"id_token_signing_alg_values_supported\":[\"RS256\"]}";
            byte[] body = discovery.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length is the UTF-8 byte count, not the string length, so the declared length
            // matches what is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        issuer.start();
        // The suppliers capture base, which is fixed once the server is bound, so every resolved
        // URL points at this loopback issuer.
        registry.add("spring.security.oauth2.client.provider.ssm-oidc.verify.url", () -> base + "/.well-known/openid-configuration");
        registry.add("spring.security.oauth2.client.provider.ssm-oidc.authorization.url", () -> base + "/authorize");
        registry.add("spring.security.oauth2.client.provider.ssm-oidc.token.url", () -> base + "/token");
        registry.add("spring.security.oauth2.client.provider.ssm-oidc.jwk.url", () -> base + "/jwks");
    }

    @AfterAll
    static void stopIssuer() {
        issuer.stop(0);
    }

    @Test
    void advertisedLoginRedirectsToTheIssuerWithTheClientId() throws Exception {
        Map<String, Object> status = api().getForObject("/api/auth/oidc-status", Map.class);
        assertThat(status).containsEntry("oidcEnabled", true);

        // A new HttpClient does not follow redirects by default, so the 302 and its Location stay
        // visible.
        HttpResponse<Void> login = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://localhost:" + port + status.get("ssoLoginUrl"))).build(), HttpResponse.BodyHandlers.discarding());
        assertThat(login.statusCode()).isEqualTo(302);
        String location = login.headers().firstValue("Location").orElseThrow();
        assertThat(location).startsWith("http://127.0.0.1:" + issuer.getAddress().getPort() + "/authorize?")
                .contains("client_id=ssm-client").contains("response_type=code");
    }

    @Test
    void aBrowserWithoutCredentialsIsSentToTheIssuerAndBasicStillWorks() throws Exception {
        String location = "http://localhost:" + port + "/";
        // Redirects are followed by hand, at most three, and the loop stops as soon as a Location
        // leaves localhost.
        for (int hop = 0; hop < 3 && location.startsWith("http://localhost:"); hop++) {
            HttpResponse<Void> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(location))
                    .header("Accept", "text/html").build(), HttpResponse.BodyHandlers.discarding());
            assertThat(page.statusCode()).isEqualTo(302);
            // A relative Location such as a path alone is resolved against the app's root, so the
            // next hop and the startsWith check see an absolute URL.
            location = URI.create("http://localhost:" + port + "/").resolve(page.headers().firstValue("Location").orElseThrow()).toString();
        }
        assertThat(location).startsWith("http://127.0.0.1:" + issuer.getAddress().getPort() + "/authorize?")
                .contains("client_id=ssm-client");
        // Only the HTML request is redirected; the api() call still gets 200.
        assertThat(api().getForEntity("/api/about", String.class).getStatusCode().value()).isEqualTo(200);
    }

    @Test
    void aDiscoveryUrlChangedAtRuntimeChangesTheIssuer() {
        String base = "http://127.0.0.1:" + issuer.getAddress().getPort();
        // Kept so finally can restore it, because the settings bean is shared with the other tests
        // in the same context.
        String verifyUrl = settings.getVerifyUrl();
        // With the original verify URL, discovery answers with the root issuer, so the issuer
        // equals base.
        assertThat(registrations.findByRegistrationId("ssm-oidc").getProviderDetails().getIssuerUri()).isEqualTo(base);
        settings.setVerifyUrl(base + "/second/.well-known/openid-configuration");
        try {
            assertThat(registrations.findByRegistrationId("ssm-oidc").getProviderDetails().getIssuerUri())
                    .isEqualTo(base + "/second");
        } finally {
            settings.setVerifyUrl(verifyUrl);
        }
    }
}
