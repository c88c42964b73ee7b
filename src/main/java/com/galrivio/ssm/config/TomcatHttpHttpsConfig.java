package com.galrivio.ssm.config;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.catalina.Valve;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.apache.coyote.http11.Http11NioProtocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Configuration;

/**
 * Tomcat configuration for dual HTTP/HTTPS support.
 * <p>
 * Adds an HTTP connector on the configured HTTP port (default 9080) when that
 * port is valid.
 * {@code http.server.port.enabled} controls whether {@code /api/**} is
 * accessible — when disabled, API requests are blocked with HTTP 403
 * and all other paths redirect to the HTTPS port.
 * <p>
 * HTTPS connector (configured via {@code server.*} properties) is the
 * primary connector and remains unaffected by this configuration.
 */
@Configuration
public class TomcatHttpHttpsConfig implements WebServerFactoryCustomizer<TomcatServletWebServerFactory> {

    private static final Logger logger = LoggerFactory.getLogger(TomcatHttpHttpsConfig.class);

    @Value("${http.server.port:9080}")
    private int httpPort;

    @Value("${http.server.port.enabled:false}")
    private boolean httpEnabled;

    @Value("${server.port:9443}")
    private int httpsPort;

    @Override
    public void customize(TomcatServletWebServerFactory factory) {
        // Zero or a negative port adds no HTTP listener at all, so neither the redirect nor the
        // 403 valve is installed; only HTTPS is served.
        if (httpPort <= 0) {
            logger.warn("HTTP port value {} is invalid. Skipping HTTP connector.", httpPort);
            return;
        }

        // Create HTTP connector on the configured port
        Connector httpConnector = new Connector(Http11NioProtocol.class.getName());
        httpConnector.setScheme("http");
        httpConnector.setPort(httpPort);
        httpConnector.setSecure(false);
        httpConnector.setProperty("maxHttpHeaderSize", "8192");
        httpConnector.setProperty("maxParameterCount", "10000");

        if (httpEnabled) {
            // Full HTTP access — disable redirect so requests are processed directly
            httpConnector.setRedirectPort(0);
            factory.addAdditionalTomcatConnectors(httpConnector);
            logger.info("HTTP connector enabled on port {} — full HTTP access (no HTTPS redirect)", httpPort);
        } else {
            // Redirect HTTP → HTTPS; block /api/** with 403
            httpConnector.setRedirectPort(httpsPort);
            factory.addAdditionalTomcatConnectors(httpConnector);
            // A context valve sees requests from every connector, so the valve itself must let
            // secure requests through.
            factory.addContextValves(new HttpTrafficValve(httpsPort));
            logger.info("HTTP connector enabled on port {} — /api/** blocked, other paths redirect to HTTPS port {}",
                    httpPort, httpsPort);
        }
    }

    /**
     * Valve that intercepts plain HTTP requests on non-secure connectors:
     * <ul>
     *   <li>API paths ({@code /api/**}) are rejected with HTTP 403</li>
     *   <li>All other paths are redirected to the HTTPS port</li>
     * </ul>
     */
    private static class HttpTrafficValve extends ValveBase {

        private static final Logger log = LoggerFactory.getLogger(HttpTrafficValve.class);
        private final int httpsPort;

        HttpTrafficValve(int httpsPort) {
            this.httpsPort = httpsPort;
            // Tomcat only runs an async request when every valve in the pipeline supports async.
            setAsyncSupported(true);
        }

        @Override
        public void invoke(Request request, Response response) throws IOException, ServletException {
            if (!request.isSecure()) {
                String path = request.getRequestURI();
                // Plain prefix test on the raw URI: "/api", "/api/x" and "/apidocs" all match.
                if (path != null && path.startsWith("/api")) {
                    log.debug("Blocking HTTP request to API path: {}", path);
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, "API access requires HTTPS");
                    return;
                }

                // Redirect to HTTPS
                StringBuilder url = new StringBuilder("https://").append(request.getServerName());
                if (httpsPort != 443) {
                    url.append(':').append(httpsPort);
                }
                url.append(request.getRequestURI());
                if (request.getQueryString() != null) {
                    url.append('?').append(request.getQueryString());
                }

                log.debug("Redirecting HTTP request to HTTPS: {}", url);
                // Returns without calling the next valve, so redirected and blocked requests never
                // reach the application.
                response.sendRedirect(url.toString());
                return;
            }

            // Requests arriving on the secure connector pass through unchanged.
            getNext().invoke(request, response);
        }
    }
}
