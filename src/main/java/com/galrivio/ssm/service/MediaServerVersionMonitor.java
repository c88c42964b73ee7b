package com.galrivio.ssm.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrivio.ssm.util.HostEnvironment;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Periodically reads the Media Server version from the MS REST API
 * and logs it at INFO level.
 * <p>
 * The check is skipped entirely when the host environment variable
 * {@code MS_USER_INSTALL_DIR} is not set — no HTTP call is made in
 * that case.
 */
@Component
public class MediaServerVersionMonitor {

    private static final Logger logger = LoggerFactory.getLogger(MediaServerVersionMonitor.class);

    private static final String DEFAULT_MS_API_URL = "http://localhost:8084/4.0/serversettings";
    /**
     * Used for both the connect timeout and the per-request timeout.
     */
    private static final int HTTP_TIMEOUT_SECONDS = 10;

    private final HostEnvironment hostEnv;
    private final ObjectMapper objectMapper;
    /**
     * Built once and reused by every scheduled check.
     */
    private final HttpClient httpClient;

    @Value("${ssm.media-server.api-url:" + DEFAULT_MS_API_URL + "}")
    private String msApiUrl;

    /** Last version successfully read — used to suppress redundant log lines. */
    private volatile String lastKnownVersion;

    public MediaServerVersionMonitor(HostEnvironment hostEnv) {
        this.hostEnv = hostEnv;
        this.objectMapper = new ObjectMapper();
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(HTTP_TIMEOUT_SECONDS))
            .build();
    }

    /**
     * Checks the MS version on a fixed schedule.
     * Interval is configurable via {@code ssm.media-server.version-check-interval-seconds}
     * (default 60 s).  The first check fires after a configurable initial delay
     * (default 15 s).
     */
    @Scheduled(
        fixedDelayString  = "${ssm.media-server.version-check-interval-seconds:60}000",
        initialDelayString = "${ssm.media-server.version-check-initial-delay-seconds:15}000"
    )
    public void checkMediaServerVersion() {
        // The schedule strings append "000" to the seconds value, so the default 60 becomes 60000
        // ms. Being a fixed delay, it counts from the end of the previous run.
        if (!hostEnv.isMsInstalled()) {
            logger.debug("MS version check skipped — MS_USER_INSTALL_DIR is not set");
            return;
        }

        try {
            String version = fetchVersion();
            if (version != null) {
                // Logs at INFO only when the value changes. Because failures reset
                // lastKnownVersion to null, the first success after a failure is logged at INFO
                // again.
                if (!version.equals(lastKnownVersion)) {
                    logger.info("Media Server version: {}", version);
                    lastKnownVersion = version;
                } else {
                    logger.debug("Media Server version unchanged: {}", version);
                }
            } else {
                logger.warn("Media Server API returned no 'version' field");
                lastKnownVersion = null;
            }
        } catch (Exception e) {
            // Timeouts, connection errors and invalid JSON all end here. The message goes to WARN
            // and the stack trace only to DEBUG.
            logger.warn("Failed to fetch Media Server version: {}", e.getMessage());
            logger.debug("MS version check error details", e);
            lastKnownVersion = null;
        }
    }

    /**
     * Calls the MS REST API and extracts the {@code version} field from the JSON response.
     */
    private String fetchVersion() throws Exception {
        // Falls back to the default when the field was not injected.
        String url = (msApiUrl != null) ? msApiUrl : DEFAULT_MS_API_URL;

        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .header("Accept", "application/json")
            .timeout(Duration.ofSeconds(HTTP_TIMEOUT_SECONDS))
            .GET()
            .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        // Any status other than 200, including other 2xx codes, yields null, so the caller also
        // logs the missing-field warning.
        if (response.statusCode() != 200) {
            logger.warn("Media Server API returned HTTP {}", response.statusCode());
            return null;
        }

        JsonNode root = objectMapper.readTree(response.body());
        JsonNode versionNode = root.get("version");
        // A missing or JSON-null field gives null. Other nodes go through asText(), so a numeric 4
        // becomes "4".
        return (versionNode != null && !versionNode.isNull()) ? versionNode.asText() : null;
    }

    /** Returns the last successfully retrieved MS version string, or {@code null}. */
    public String getLastKnownVersion() {
        return lastKnownVersion;
    }
}
