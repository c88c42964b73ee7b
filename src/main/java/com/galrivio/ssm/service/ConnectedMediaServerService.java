package com.galrivio.ssm.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrivio.ssm.config.ConnectedMsProperties;
import com.galrivio.ssm.dto.ConnectedMediaServerInfo;
import com.galrivio.ssm.util.HostEnvironment;
import com.galrivio.ssm.util.SsmIdentity;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Fetches the list of connected Media Servers from the PA
 * REST API and caches them in memory.
 * <p>
 * <strong>Opt-in design:</strong> The scheduled refresh does nothing until it is
 * explicitly enabled via {@link #enableAndRefreshConnectedMediaServers()}.
 * Once enabled it stays enabled for the lifetime of the service (no automatic disable).
 * <p>
 * Only applicable on PA/EA SSM instances; call {@link #isApplicable()} before relying
 * on the returned data.
 * </p>
 */
@Service
public class ConnectedMediaServerService {

    private static final Logger logger = LoggerFactory.getLogger(ConnectedMediaServerService.class);

    private static final int HTTP_TIMEOUT_SECONDS = 15;

    private final HostEnvironment hostEnv;
    private final ConnectedMsProperties config;
    private final ObjectMapper objectMapper;
    private final HttpClient httpClient;

    /** Cached connected MS list — volatile for safe cross-thread read. */
    private volatile List<ConnectedMediaServerInfo> cachedServers = Collections.emptyList();

    /** Last error message (null when healthy). */
    private volatile String lastError;

    /** Gates the scheduled refresh; set once refresh has been enabled. */
    private volatile boolean refreshEnabled;

    public ConnectedMediaServerService(HostEnvironment hostEnv, ConnectedMsProperties config) {
        this.hostEnv = hostEnv;
        this.config = config;
        this.objectMapper = new ObjectMapper();
        // HttpClient that checks the PA API's certificate and host name.
        this.httpClient = buildHttpClient();
    }

    // ---- Public API ----

    /** Returns the cached list of connected Media Servers (never {@code null}). */
    public List<ConnectedMediaServerInfo> getConnectedMediaServers() {
        return cachedServers;
    }

    /** Returns the last error (null when healthy). */
    public String getLastError() {
        return lastError;
    }

    /** Returns {@code true} if this SSM has PA/EA host identity. */
    public boolean isApplicable() {
        SsmIdentity identity = hostEnv.getIdentity();
        return identity != null && (identity.isPa() || identity.isEa());
    }

    /**
     * Enable refresh and perform an initial fetch immediately.
     * Once enabled, the scheduled poller takes over and runs periodically.
     */
    public void enableAndRefreshConnectedMediaServers() {
        refreshEnabled = true;
        refreshConnectedMediaServers();
    }

    /**
     * Scheduled poll — only runs after {@code refreshEnabled} is set to {@code true}.
     * <p>
     * This method is triggered after a configurable amount of time (default 30 minutes)
     * after the last refresh. It fetches the list of connected Media Servers from the
     * PA REST API and caches them in memory.
     */
    @Scheduled(fixedDelayString = "#{${ssm.connected-ms.refresh-interval-minutes:30} * 60000}",
               initialDelayString = "10000")
    public void refreshConnectedMediaServers() {
        if (!refreshEnabled) {
            logger.debug("Connected MS refresh skipped — not enabled yet (waiting for user toggle)");
            return;
        }
        if (!isApplicable()) {
            logger.debug("Connected MS refresh skipped — not a PA/EA SSM");
            return;
        }

        try {
            logger.debug("Fetching connected Media Servers from PA API...");

            // Step 1: Obtain OAuth2 access token
            String accessToken = fetchOAuth2Token();
            if (accessToken == null) {
                logger.warn("Failed to obtain OAuth2 token from PA — cannot fetch connected MS list");
                return;
            }

            // Step 2: Get image server list
            List<ConnectedMediaServerInfo> servers = fetchImageServers(accessToken);

            // Step 3: Update cache
            cachedServers = servers;
            lastError = null;

            if (!servers.isEmpty()) {
                logger.info("Fetched {} connected Media Server(s) from PA API", servers.size());
                servers.forEach(s -> logger.debug("  MS: {} (ip={}, version={}, status={})",
                        s.getName(), s.getIp(), s.getVersion(), s.getStatus()));
            } else {
                logger.debug("PA API returned no connected Media Servers");
            }

        } catch (Exception e) {
            lastError = e.getMessage();
            logger.warn("Failed to fetch connected Media Servers: {}", e.getMessage());
            logger.debug("Connected MS fetch error details", e);
        }
    }

    // ---- Private helpers ----

    /**
     * Step 1: Authenticate against PA OAuth2 endpoint and return an access token.
     */
    private String fetchOAuth2Token() throws Exception {
        String tokenUrl = config.getPaApiBaseUrl() + "/oauth/token";

        String body = "username=" + URLEncoder.encode(config.getPaUsername(), StandardCharsets.UTF_8)
                + "&password=" + URLEncoder.encode(config.getPaPassword(), StandardCharsets.UTF_8)
                + "&grant_type=password&locale=en-US";

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(tokenUrl))
                .header("Authorization", "Basic " + config.getOauthClientCredentials())
                .header("Accept", "application/json")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .timeout(Duration.ofSeconds(HTTP_TIMEOUT_SECONDS))
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        if (response.statusCode() != 200) {
            logger.warn("PA OAuth2 token request failed with HTTP {}", response.statusCode());
            lastError = "OAuth2 token request failed: HTTP " + response.statusCode();
            return null;
        }

        JsonNode root = objectMapper.readTree(response.body());
        JsonNode tokenNode = root.get("access_token");
        if (tokenNode == null || tokenNode.isNull()) {
            lastError = "OAuth2 response missing access_token field";
            return null;
        }

        return tokenNode.asText();
    }

    /**
     * Step 2: Fetch list of image/media servers from PA API.
     */
    private List<ConnectedMediaServerInfo> fetchImageServers(String accessToken) throws Exception {
        String apiUrl = config.getPaApiBaseUrl() + "/fa/api/v1/config/image-server";

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(apiUrl))
                .header("Authorization", "Bearer " + accessToken)
                .header("Accept", "application/json")
                .timeout(Duration.ofSeconds(HTTP_TIMEOUT_SECONDS))
                .GET()
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        if (response.statusCode() != 200) {
            throw new RuntimeException("PA image-server API returned HTTP " + response.statusCode());
        }

        JsonNode root = objectMapper.readTree(response.body());
        List<ConnectedMediaServerInfo> servers = new ArrayList<>();

        // Accept either an array of objects or a single object
        if (root.isArray()) {
            for (JsonNode node : root) {
                servers.add(parseMediaServer(node));
            }
        } else if (root.isObject()) {
            servers.add(parseMediaServer(root));
        }

        return Collections.unmodifiableList(servers);
    }

    /**
     * Parses a single media server JSON node into a {@link ConnectedMediaServerInfo} POJO.
     */
    private ConnectedMediaServerInfo parseMediaServer(JsonNode node) {
        ConnectedMediaServerInfo info = new ConnectedMediaServerInfo();
        info.setId(node.has("id") ? node.get("id").asInt() : 0);
        info.setName(node.has("name") ? node.get("name").asText() : "Unknown");
        info.setStatus(node.has("status") ? node.get("status").asText() : "UNKNOWN");
        info.setVersion(node.has("version") ? node.get("version").asText() : "");
        info.setIp(node.has("ip") ? node.get("ip").asText() : "");
        info.setHttpPort(node.has("httpPort") ? node.get("httpPort").asInt() : 8084);
        info.setHttpsPort(node.has("httpsPort") ? node.get("httpsPort").asInt() : 443);
        info.setSsmPort(config.getMsSsmPort());
        return info;
    }

    /**
     * Builds the {@link HttpClient}. Server certificates and host names are checked against the
     * JVM's trust store (javax.net.ssl.trustStore, else the JDK's cacerts).
     */
    private static HttpClient buildHttpClient() {
        return HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(HTTP_TIMEOUT_SECONDS))
                .build();
    }
}
