/*
 * Checks media-server update packages, the batch update proxy, connected media servers and the
 * media-server version monitor. keytool builds a signer key, a rogue key with the same name and a
 * TLS key for the targets, once, in a temp directory. The signer certificate becomes the program's
 * trusted signing certificate, and the target key is trusted through the JVM's default SSLContext.
 * Before the tests, a PA API stub process, an HTTPS server with the rogue key and two child
 * programs are started: one with a media-server install, one with a PA install. Tests build signed
 * zips in memory and post them; stopAll stops everything and restores the previous default
 * SSLContext.
 */
package com.galrivio.ssm;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Media-server update packages signed with a key made here, the update proxy towards two target
 * programs (one with a media server, one without), connected media servers and the version read,
 * both from the PA API stand-in.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MsUpdateTest extends ApiTestBase {

    /**
     * Sign-in settings given to both child programs as command-line arguments, next to their TLS
     * settings.
     */
    private static final String SERVICE_USER = "--ssm.security.username=<service-user>";
    private static final String SERVICE_PASSWORD = "--ssm.security.password=<service-password>";
    /**
     * Stays null until makeKeys runs; makeKeys treats non-null as "keys already made".
     */
    private static Path dir;
    private static PrivateKey signingKey;
    /**
     * Carries the same CN as signingKey but is a different key pair, so only the
     * trusted-certificate check can tell the two apart.
     */
    private static PrivateKey rogueKey;
    private static Process paApi;
    private static int paApiPort;
    private static ChildProgram msTarget;
    private static ChildProgram paTarget;
    /**
     * Serves TLS with the rogue key, whose certificate is not in the trust installed by makeKeys.
     */
    private static HttpsServer untrusted;
    /**
     * The default SSLContext from before makeKeys replaced it; stopAll puts it back.
     */
    private static SSLContext previousTrust;

    private static PrivateKey keyPair(String alias, String cn) throws Exception {
        Path store = dir.resolve(alias + ".p12");
        keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + cn,
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.toString(),
                "-storepass", "pass123", "-keypass", "pass123");
        return (PrivateKey) store(alias).getKey(alias, "pass123".toCharArray());
    }

    /** The signing keys and the trusted certificate, made once (JUnit and Spring each ask first). */
    private static synchronized void makeKeys() throws Exception {
        // Together with synchronized, this returns early on the second call, so keys and trust are
        // made only once.
        if (dir != null) {
            return;
        }
        dir = Files.createTempDirectory("ms-update-test");
        signingKey = keyPair("signer", "ssm-signer");
        rogueKey = keyPair("rogue", "ssm-signer");
        // Exports the signer certificate in PEM form as signer.cer; the property source hands this
        // path to the program.
        keytool("-exportcert", "-rfc", "-alias", "signer", "-keystore", dir.resolve("signer.p12").toString(),
                "-storepass", "pass123", "-file", dir.resolve("signer.cer").toString());
        // The proxy checks the targets' certificate against this JVM's trust, which is set to the
        // targets' key before the program builds its HTTP client
        keyPair("target", "localhost");
        // The trust store holds only target.p12, so the children's certificates pass and the
        // untrusted server's rogue certificate does not.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store("target"));
        SSLContext trustingTargets = SSLContext.getInstance("TLS");
        trustingTargets.init(null, trust.getTrustManagers(), null);
        previousTrust = SSLContext.getDefault();
        SSLContext.setDefault(trustingTargets);
    }

    /**
     * Loads dir/alias.p12 with the shared password. It serves the trust store here, the rogue
     * server's key manager and keyPair's read-back.
     */
    private static KeyStore store(String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(dir.resolve(alias + ".p12"))) {
            keyStore.load(in, "pass123".toCharArray());
        }
        return keyStore;
    }

    @DynamicPropertySource
    static void trustedSigningCertificate(DynamicPropertyRegistry registry) throws Exception {
        makeKeys();
        // The supplier reads dir later, but makeKeys has already set it on the line before.
        registry.add("ssm.verification.trusted-cert-path", () -> dir.resolve("signer.cer").toString());
    }

    @BeforeAll
    static void startPaApiAndTargets() throws Exception {
        makeKeys();
        // Data for the PA API stub: the credentials the PA target below also receives,
        // media-server version 4.2.1, and one image server (id 7, "MS-7", ONLINE, 4.2.1). The
        // connected-server and version tests assert these values.
        Path data = write(dir.resolve("pa-api.properties"), "oauth.client-credentials=Y2omKI43ZpFnQ3UtnX==\n"
                + "pa.username=pa-user\npa.password=pa-pass\nms.version=4.2.1\n"
                + "image-servers=[{\"id\":7,\"name\":\"MS-7\",\"status\":\"ONLINE\",\"version\":\"4.2.1\",\"ip\":\"127.0.0.1\"}]\n");
        // A target with a key that is not trusted
        untrusted = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store("rogue"), "pass123".toCharArray());
        SSLContext rogueTls = SSLContext.getInstance("TLS");
        // Only key managers are set; the server presents the rogue certificate and does not check
        // clients.
        rogueTls.init(keys.getKeyManagers(), null, null);
        untrusted.setHttpsConfigurator(new HttpsConfigurator(rogueTls));
        untrusted.start();
        // Runs the stub from its source file with the java launcher, passing port 0 and the data
        // file; stderr is merged into stdout so one reader sees everything.
        paApi = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "../../stubs/pa-api/PaApiStub.java", "0", data.toString()).redirectErrorStream(true).start();
        // Blocks until the stub prints its first line, expected as "listening on <port>". A
        // different first line makes parseInt throw.
        String line = new BufferedReader(new InputStreamReader(paApi.getInputStream())).readLine();
        paApiPort = Integer.parseInt(line.replace("listening on ", "").trim());
        String paApiUrl = "http://127.0.0.1:" + paApiPort;

        // TLS and sign-in arguments shared by both children; their keystore is target.p12, the key
        // the test JVM trusts.
        String[] https = {"--server.ssl.key-store=" + dir.resolve("target.p12"), "--server.ssl.key-store-password=pass123",
                "--server.ssl.key-alias=target", SERVICE_USER, SERVICE_PASSWORD};

        Path ms = dir.resolve("ms");
        // A media-server install with LOG_LEVEL=info and PORT=8084. The proxy test later expects
        // LOG_LEVEL to become debug while PORT stays.
        write(ms.resolve("Windows x64/sick-bip-is.cfg"), "[GENERAL]\nLOG_LEVEL=info\nPORT=8084\n");
        write(ms.resolve("Windows x64/sick-bip-is.exe"), "exe");
        // This child sees only the media-server install and queries the stub for the version after
        // 1 s, which the version-monitor test reads from its log.
        msTarget = ChildProgram.start(dir.resolve("ms-target"), Map.of("MS_USER_INSTALL_DIR", ms.toString()),
                join(https, "--ssm.media-server.api-url=" + paApiUrl + "/4.0/serversettings",
                        "--ssm.media-server.version-check-initial-delay-seconds=1"));

        // write returns the file's path, so getParent gives the PA install folder.
        Path pa = write(dir.resolve("pa/installation.conf"), "Product.name=PA\n").getParent();
        // This child sees only the PA install and reaches the stub with the same URL and
        // credentials as in the stub's data file.
        paTarget = ChildProgram.start(dir.resolve("pa-target"), Map.of("PA_USER_INSTALL_DIR", pa.toString()),
                join(https, "--ssm.connected-ms.pa-api-base-url=" + paApiUrl,
                        "--ssm.connected-ms.oauth-client-credentials=Y2omKI43ZpFnQ3UtnX==",
                        "--ssm.connected-ms.pa-username=pa-user", "--ssm.connected-ms.pa-password=pa-pass"));
    }

    /**
     * Returns a new array of first followed by more, leaving first unchanged, so the shared https
     * array serves both children.
     */
    private static String[] join(String[] first, String... more) {
        List<String> all = new ArrayList<>(List.of(first));
        all.addAll(List.of(more));
        return all.toArray(String[]::new);
    }

    @AfterAll
    static void stopAll() throws Exception {
        // Each null check covers startup having failed before that resource was made.
        for (ChildProgram child : new ChildProgram[] {msTarget, paTarget}) {
            if (child != null) {
                child.close();
            }
        }
        if (paApi != null) {
            paApi.destroy();
        }
        if (untrusted != null) {
            untrusted.stop(0);
        }
        // Restores the JVM-wide default so later test classes in the same JVM keep their own
        // trust.
        SSLContext.setDefault(previousTrust);
    }

    private static Map<String, String> packageFiles() {
        // Insertion order fixes both the zip entry order and the manifest's artifact order. The
        // files are a properties file naming the package "MS update" 4.3 with no restart, a cfg
        // setting LOG_LEVEL=debug, and a plugin DLL. A file.properties maps that DLL to
        // plugins/plugin.dll.
        Map<String, String> files = new LinkedHashMap<>();
        files.put("MS_upgrade.properties", "ssm.update.package.name=MS update\nssm.update.package.version=4.3\n"
                + "ssm.update.restartAfterUpdate=false\n");
        files.put("configurationFiles/sick-bip-is.cfg", "[GENERAL]\nLOG_LEVEL=debug\n");
        files.put("additionalFilesandPaths/plugin/plugin.dll", "dll-v2");
        files.put("additionalFilesandPaths/plugin/file.properties", "file.properties.path=plugins/plugin.dll\n");
        return files;
    }

    /**
     * A package zip whose manifest lists and signs `files`; `changes` then replaces (or, with null,
     * leaves out) entries after signing.
     */
    private static byte[] signedPackage(Map<String, String> files, PrivateKey key, String expires,
                                        Map<String, String> changes) throws Exception {
        // Each artifact records its file name, the byte length of its UTF-8 content and the
        // lowercase hex SHA-256 of those bytes.
        List<Map<String, Object>> artifacts = new ArrayList<>();
        for (Map.Entry<String, String> f : files.entrySet()) {
            byte[] content = f.getValue().getBytes(StandardCharsets.UTF_8);
            artifacts.add(Map.of("filename", f.getKey(), "size", content.length,
                    "sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content))));
        }
        // Only version, artifacts and optionally expires are signed. The mapper sorts map keys and
        // drops nulls, so the artifacts' unordered maps serialize the same way every time.
        Map<String, Object> manifest = new TreeMap<>(Map.of("version", "4.3", "artifacts", artifacts));
        if (expires != null) {
            manifest.put("expires", expires);
        }
        ObjectMapper canonical = new ObjectMapper().configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // SHA256withRSA over the canonical JSON's UTF-8 bytes. The signature is added only
        // afterwards, so it is not part of the signed text.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(canonical.writeValueAsString(manifest).getBytes(StandardCharsets.UTF_8));
        manifest.put("signatureBase64", Base64.getEncoder().encodeToString(signature.sign()));

        // Changes go over the copied files after signing, so the manifest still describes the
        // originals. A null value drops that entry, because removeIf on the values view removes
        // the whole mapping.
        Map<String, String> entries = new LinkedHashMap<>(files);
        entries.putAll(changes);
        entries.values().removeIf(v -> v == null);
        // The manifest, now with its signature, is stored under ssm-signature/ and serialized by
        // the same canonical mapper.
        entries.put("ssm-signature/manifest.json", canonical.writeValueAsString(manifest));
        return zip(entries);
    }

    private ResponseEntity<Map> parse(byte[] pkg) {
        // Uploads the package as the multipart part "file" named update.zip.
        return post("/api/ms-update/parse-package", form("file", file("update.zip", pkg)));
    }

    private String targets() {
        // JSON list of the two child programs. Both use localhost, which the target certificate's
        // SAN covers.
        return "[{\"name\":\"ms\",\"ip\":\"localhost\",\"ssmPort\":" + msTarget.port + "},"
                + "{\"name\":\"pa\",\"ip\":\"localhost\",\"ssmPort\":" + paTarget.port + "}]";
    }

    @Test
    void parsePackageReportsItsContentsAndAValidSignature() throws Exception {
        ResponseEntity<Map> info = parse(signedPackage(packageFiles(), signingKey, null, Map.of()));
        assertThat(info.getStatusCode()).isEqualTo(HttpStatus.OK);
        // The config names come from configurationFiles/, and the additional file's path comes
        // from file.properties.
        assertThat(info.getBody()).containsEntry("packageName", "MS update").containsEntry("packageVersion", "4.3")
                .containsEntry("signatureValid", true).containsEntry("configFiles", List.of("sick-bip-is.cfg"))
                .containsEntry("additionalFiles", List.of(Map.of("fileName", "plugin.dll", "filePath", "plugins/plugin.dll")));
    }

    @Test
    void signatureRulesRefuseEveryAlteredPackage() throws Exception {
        // One hour ago in ISO-8601, as Instant.toString writes it.
        String past = Instant.now().minusSeconds(3600).toString();
        // Each package breaks one rule: content changed after signing, a listed file left out, an
        // expiry in the past, or a key other than the trusted signer's. Each must still parse but
        // report signatureValid false.
        Map<String, byte[]> altered = Map.of(
                "tampered file", signedPackage(packageFiles(), signingKey, null, Map.of("additionalFilesandPaths/plugin/plugin.dll", "evil")),
                "listed file missing", signedPackage(packageFiles(), signingKey, null, mapWithNull("configurationFiles/sick-bip-is.cfg")),
                "expired", signedPackage(packageFiles(), signingKey, past, Map.of()),
                "untrusted key", signedPackage(packageFiles(), rogueKey, null, Map.of()));
        altered.forEach((why, pkg) -> assertThat(parse(pkg).getBody()).as(why).containsEntry("signatureValid", false));

        // A zip without MS_upgrade.properties is refused outright, with 400, rather than reported.
        Map<String, String> noManifest = new LinkedHashMap<>(packageFiles());
        noManifest.remove("MS_upgrade.properties");
        ResponseEntity<Map> refused = parse(zip(noManifest));
        assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(refused.getBody().get("error").toString()).contains("Missing MS_upgrade.properties");

        // A package folder outside the package is refused, not listed
        Map<String, String> outside = new LinkedHashMap<>(packageFiles());
        // Points the config folder at an absolute path outside the zip (the media-server install
        // under dir).
        outside.put("MS_upgrade.properties", "ssm.update.configurationFilesIn=" + dir.resolve("ms") + "\n");
        assertThat(parse(zip(outside)).getBody().get("error").toString()).contains("outside the package");
    }

    private static Map<String, String> mapWithNull(String key) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put(key, null);
        return map;
    }

    @Test
    void proxyUpdatesEachTargetAndReportsTheOneThatAnswersFailure() throws Exception {
        // A package whose signature fails is refused with 400 as a whole batch.
        byte[] tampered = signedPackage(packageFiles(), signingKey, null, Map.of("configurationFiles/sick-bip-is.cfg", "x"));
        assertThat(post("/api/ms-update/apply-batch-proxy", form("file", file("u.zip", tampered), "targets", targets()))
                .getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);

        // Adds the untrusted HTTPS server as a third target by replacing the list's closing
        // bracket.
        String withUntrusted = targets().replace("]", ",{\"name\":\"untrusted\",\"ip\":\"localhost\",\"ssmPort\":"
                + untrusted.getAddress().getPort() + "}]");
        ResponseEntity<Map> result = post("/api/ms-update/apply-batch-proxy",
                form("file", file("u.zip", signedPackage(packageFiles(), signingKey, null, Map.of())), "targets", withUntrusted));
        assertThat(result.getStatusCode()).isEqualTo(HttpStatus.OK);
        // Of 3 targets, only the media-server child succeeds; the PA child and the untrusted
        // server both count as failures.
        assertThat(result.getBody()).containsEntry("success", false).containsEntry("totalTargets", 3)
                .containsEntry("successCount", 1).containsEntry("failureCount", 2);
        List<Map<String, Object>> results = (List<Map<String, Object>>) result.getBody().get("results");
        // No request reaches a target whose certificate is not trusted, and host names stay checked
        assertThat(results).anySatisfy(r -> assertThat(r).containsEntry("targetName", "untrusted").containsEntry("status", 0));
        assertThat(System.getProperty("jdk.internal.httpclient.disableHostnameVerification")).isNull();
        assertThat(results).anySatisfy(r -> assertThat(r).containsEntry("targetName", "ms").containsEntry("success", true));
        // The PA child, started without a media-server install, answers 400.
        assertThat(results).anySatisfy(r -> assertThat(r).containsEntry("targetName", "pa").containsEntry("status", 400)
                .containsEntry("success", false));

        Path msApp = dir.resolve("ms/Windows x64");
        // The update leaves PORT=8084 while raising LOG_LEVEL, and places the plugin at the path
        // given in file.properties, under the install's "Windows x64" folder.
        assertThat(read(msApp.resolve("sick-bip-is.cfg"))).contains("LOG_LEVEL=debug").contains("PORT=8084");
        assertThat(msApp.resolve("plugins/plugin.dll")).hasContent("dll-v2");
    }

    @Test
    void asyncProxyJobReportsItsProgressAndAnUnknownJobIsRefused() throws Exception {
        ResponseEntity<Map> started = post("/api/ms-update/apply-batch-proxy-async",
                form("file", file("u.zip", signedPackage(packageFiles(), signingKey, null, Map.of())), "targets", targets()));
        assertThat(started.getStatusCode()).isEqualTo(HttpStatus.OK);
        // The async call answers at once with a job id that the polling below reads.
        String jobId = (String) started.getBody().get("jobId");

        Map<String, Object> status = Map.of();
        // Polls every 200 ms, up to 100 times (about 20 s), until done is true; the empty starting
        // map makes the loop run at least once.
        for (int i = 0; i < 100 && !Boolean.TRUE.equals(status.get("done")); i++) {
            Thread.sleep(200);
            status = api().getForObject("/api/ms-update/apply-batch-proxy-async/" + jobId, Map.class);
        }
        // As in the sync test, of the 2 targets only the media-server child succeeds.
        assertThat(status).containsEntry("status", "COMPLETED").containsEntry("completedTargets", 2)
                .containsEntry("successCount", 1).containsEntry("percent", 100);

        assertThat(api().getForEntity("/api/ms-update/apply-batch-proxy-async/no-such-job", Map.class).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void connectedMediaServersComeFromThePaApiOnlyOnAPaInstall() throws Exception {
        // Calls the PA child's own API; refresh fetches the server list from the stub.
        Map<String, Object> refreshed = paTarget.api.postForObject("/api/connected-media-servers/refresh", null, Map.class);
        // error must be present as a key, with a null value.
        assertThat(refreshed).containsEntry("applicable", true).containsEntry("error", null);
        assertThat((List<Map<String, Object>>) refreshed.get("servers")).singleElement()
                .satisfies(s -> assertThat(s).containsEntry("name", "MS-7").containsEntry("version", "4.2.1"));
        // The GET returns the list that the refresh just stored.
        assertThat(paTarget.api.getForObject("/api/connected-media-servers", Map.class).get("servers")).isEqualTo(refreshed.get("servers"));

        // Without a PA install nothing is fetched
        Map<String, Object> here = post("/api/connected-media-servers/refresh", null).getBody();
        assertThat(here).containsEntry("applicable", false).containsEntry("servers", List.of());
    }

    @Test
    void versionMonitorReadsTheLocalMediaServerVersion() throws Exception {
        // Polls the child's log every 200 ms, up to 50 times (about 10 s); the check starts after
        // the 1 s delay set at startup.
        for (int i = 0; i < 50 && !msTarget.log().contains("Media Server version: 4.2.1"); i++) {
            Thread.sleep(200);
        }
        assertThat(msTarget.log()).contains("Media Server version: 4.2.1");
    }
}
