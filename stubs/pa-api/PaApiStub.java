/*
 * Stand-in for two other products' HTTP APIs that this machine lacks: the PA API (OAuth2 token and
 * the list of connected image servers) and the media server's version API. Plain JDK, run as
 *
 *     java stubs/pa-api/PaApiStub.java PORT DATA_FILE
 *
 * (PORT 0 picks a free port; the chosen port is printed as "listening on PORT"). DATA_FILE is a
 * properties file:
 *
 *     oauth.client-credentials  value the token request's "Authorization: Basic ..." must carry
 *     pa.username, pa.password  the only user and password a token is issued for
 *     image-servers             JSON answered by GET /fa/api/v1/config/image-server
 *     ms.version                version answered by GET /4.0/serversettings
 *
 * POST /oauth/token issues a new bearer token only for those credentials; the image-server list is
 * answered only with a token it issued. The data file is read again on each request.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PaApiStub {

    private static final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        Path dataFile = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);

        server.createContext("/oauth/token", exchange -> {
            Properties data = load(dataFile);
            Map<String, String> form = parseForm(read(exchange.getRequestBody()));
            boolean clientOk = ("Basic " + data.getProperty("oauth.client-credentials"))
                    .equals(exchange.getRequestHeaders().getFirst("Authorization"));
            boolean userOk = data.getProperty("pa.username", "").equals(form.get("username"))
                    && data.getProperty("pa.password", "").equals(form.get("password"));
            if (!"POST".equals(exchange.getRequestMethod()) || !clientOk || !userOk) {
                send(exchange, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            issuedTokens.add(token);
            send(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":3600}");
        });

        server.createContext("/fa/api/v1/config/image-server", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !issuedTokens.contains(auth.substring(7))) {
                send(exchange, 401, "{\"error\":\"invalid_token\"}");
                return;
            }
            send(exchange, 200, load(dataFile).getProperty("image-servers", "[]"));
        });

        server.createContext("/4.0/serversettings", exchange ->
                send(exchange, 200, "{\"version\":\"" + load(dataFile).getProperty("ms.version", "") + "\"}"));

        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    private static Properties load(Path file) throws IOException {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            props.load(in);
        }
        return props;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
