/*
 * Covers the program's own settings, self-update staging, audit log, dashboard redirects and
 * sign-in status. Tests that keep the process running call this program; each test that ends the
 * process starts a child program in a temp folder and compares its exit code with
 * WRAPPER_EXIT_CODE. The settings file under config/ in the working folder is made before each
 * test and is shared across tests, so the settings test reverses its own changes.
 */
package com.galrivio.ssm;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The program's own settings, self-update, audit log, dashboard page and sign-in status; the jobs
 * that end the process run in child programs whose exit code is read.
 */
class SelfAdministrationTest extends ApiTestBase {

    /**
     * The child folder for the exit-code tests lives here, a fresh one per test.
     */
    @TempDir
    Path tmp;

    /**
     * This program's port, used by the raw HttpClient test that must see redirects itself.
     */
    @LocalServerPort
    private int port;

    /**
     * Relative to the working folder, the same file the program writes its settings to.
     */
    private static final Path SETTINGS = Path.of("config", "application.properties");

    @BeforeEach
    void settingsFileExists() throws Exception {
        // Made empty if absent, so writing endpoints have a file to update.
        Files.createDirectories(SETTINGS.getParent());
        if (!Files.exists(SETTINGS)) {
            Files.writeString(SETTINGS, "");
        }
    }

    /** A JAR of about 1.1 MB, over the size floor of an SSM JAR. */
    private static byte[] jar(int bytes) throws Exception {
        // Random bytes from a fixed seed barely compress, so the JAR stays close to the requested
        // size: 1000 stays under the floor and 1_100_000 goes over it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(out)) {
            jar.putNextEntry(new ZipEntry("payload.bin"));
            byte[] payload = new byte[bytes];
            new Random(1).nextBytes(payload);
            jar.write(payload);
            jar.closeEntry();
        }
        return out.toByteArray();
    }

    private ResponseEntity<Map> putSettings(Map<String, Boolean> settings) {
        return api().exchange("/api/ssm/settings", HttpMethod.PUT, new HttpEntity<>(settings), Map.class);
    }

    @Test
    void settingsAreWrittenWithABackupAndAppliedInMemory() throws Exception {
        // Writes two values, and the finally reverses both.
        ResponseEntity<Map> put = putSettings(Map.of("serviceControlsEnabled", true, "recoveryEnabled", false));
        try {
            assertThat(put.getStatusCode()).isEqualTo(HttpStatus.OK);
            assertThat(read(SETTINGS)).contains("ssm.app-manager.service-controls-enabled = true")
                    .contains("ssm.mysql.recovery-enabled = false");
            // Each write returns the path of a backup it made first.
            assertThat(Path.of((String) put.getBody().get("backupPath"))).exists();
            // The GET groups settings by section, such as dashboard and mysql.
            Map<String, Map<String, Object>> settings = api().getForObject("/api/ssm/settings", Map.class);
            assertThat(settings.get("dashboard")).containsEntry("serviceControlsEnabled", true);
            assertThat(settings.get("mysql")).containsEntry("recoveryEnabled", false);
            assertThat(api().getForObject("/api/applications/dashboard-config", Map.class))
                    .containsEntry("serviceControlsEnabled", true);
        } finally {
            // Backups are named by the second, so the next update waits for a new one
            Thread.sleep(1100);
            // Reverses both values written above.
            assertThat(putSettings(Map.of("serviceControlsEnabled", false, "recoveryEnabled", true)).getStatusCode())
                    .isEqualTo(HttpStatus.OK);
        }
        // Harmless mistakes: only unknown keys, or nothing at all
        assertThat(putSettings(Map.of("noSuchSetting", true)).getBody()).containsEntry("message", "No valid settings to update");
        // Unknown keys get a message, but an empty map is refused with 400.
        assertThat(putSettings(Map.of()).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void updatePropertiesWritesTheGivenKeys() throws Exception {
        // restartAfterUpdate false keeps this process running.
        ResponseEntity<Map> updated = post("/api/ssm/update-properties",
                Map.of("properties", Map.of("ssm.try.key", "value1"), "restartAfterUpdate", false));
        assertThat(updated.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(read(SETTINGS)).contains("ssm.try.key = value1");
        assertThat((Map<String, String>) updated.getBody().get("currentConfig")).containsEntry("ssm.try.key", "value1");
    }

    @Test
    void jarUploadRefusesASmallJarAndKeepsAValidOne() throws Exception {
        ResponseEntity<Map> folder = post("/api/ssm/jar-update/create-folder", null);
        // backupId here is a folder path ending in SoftwareUpdates.
        assertThat(Path.of((String) folder.getBody().get("backupId"))).isDirectory().endsWith(Path.of("SoftwareUpdates"));

        // 1000 bytes of payload falls under the size floor.
        ResponseEntity<Map> small = post("/api/ssm/jar-update/upload-jar", form("jarFile", file("ssm.jar", jar(1000))));
        assertThat(small.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(small.getBody().get("message").toString()).contains("too small");

        ResponseEntity<Map> uploaded = post("/api/ssm/jar-update/upload-jar", form("jarFile", file("ssm.jar", jar(1_100_000))));
        assertThat(uploaded.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(Path.of((String) uploaded.getBody().get("backupId"))).exists();
    }

    @Test
    void jreIsStagedFromAZipAndANonZipIsRefused() throws Exception {
        // A zip containing bin/java is unpacked and its staged folder is returned as jrePath.
        ResponseEntity<Map> staged = post("/api/ssm/updateJre",
                form("jreZipFile", file("jre.zip", zip(Map.of("bin/java", "#!/bin/sh\n")))));
        assertThat(staged.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(Path.of((String) staged.getBody().get("jrePath")).resolve("bin/java")).exists();
        // A second staging keeps the first as a backup
        ResponseEntity<Map> again = post("/api/ssm/updateJre", form("jreZipFile", file("jre.zip", zip(Map.of("release", "17")))));
        // The first staging's bin/java now sits under the returned backupPath.
        assertThat(Path.of((String) again.getBody().get("backupPath")).resolve("bin/java")).exists();

        // Content that is not a zip is refused with 400.
        assertThat(post("/api/ssm/updateJre", form("jreZipFile", file("jre.txt", "not a zip"))).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void completeSelfUpdateReportsEachStagedPath() throws Exception {
        // Properties, JAR and JRE in one request; without restartAfterUpdate the process keeps
        // running.
        ResponseEntity<Map> result = post("/api/ssm/completeSelfUpdate", form(
                "propertiesJson", "{\"ssm.try.complete\":\"yes\"}",
                "jarFile", file("ssm.jar", jar(1_100_000)),
                "jreZipFile", file("jre.zip", zip(Map.of("bin/java", "x")))));
        assertThat(result.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(result.getBody()).containsEntry("propertiesUpdated", true).containsEntry("jarUpdated", true)
                .containsEntry("jreUpdated", true).containsEntry("restartInitiated", false);
        assertThat(Path.of((String) result.getBody().get("jarUploadPath"))).exists();
        assertThat(Path.of((String) result.getBody().get("jreStagedPath")).resolve("bin/java")).exists();
        assertThat(read(SETTINGS)).contains("ssm.try.complete = yes");
    }

    /** Exit code 998 for the host's wrapper, as Linux reports it (modulo 256). */
    private static final int WRAPPER_EXIT_CODE = 998 & 0xFF;

    /** Starts a child program, runs the call, and returns the child's exit code. */
    private Integer exitCodeAfter(String path, Object body) throws Exception {
        // Each child gets its own working folder with an empty settings file. The call must answer
        // 200 before the process ends, and try-with-resources closes the child afterwards.
        Path work = tmp.resolve("child");
        Files.createDirectories(work.resolve("config"));
        Files.writeString(work.resolve("config/application.properties"), "");
        try (ChildProgram child = ChildProgram.start(work, Map.of())) {
            assertThat(child.api.postForEntity(path, body, Map.class).getStatusCode()).isEqualTo(HttpStatus.OK);
            return child.exitCode(30);
        }
    }

    @Test
    void shutdownEndsTheProcessWithTheWrappersExitCode() throws Exception {
        assertThat(exitCodeAfter("/api/ssm/jar-update/shutdown", null)).isEqualTo(WRAPPER_EXIT_CODE);
    }

    @Test
    void updateAndShutdownKeepsTheJarThenEndsTheProcess() throws Exception {
        assertThat(exitCodeAfter("/api/ssm/jar-update/update-and-shutdown", form("jarFile", file("ssm.jar", jar(1_100_000)))))
                .isEqualTo(WRAPPER_EXIT_CODE);
        // The uploaded JAR is kept under the child's SoftwareUpdates folder before the process
        // exits.
        try (var files = Files.list(tmp.resolve("child/SoftwareUpdates"))) {
            assertThat(files.map(f -> f.getFileName().toString()).toList()).anyMatch(n -> n.endsWith(".jar"));
        }
    }

    @Test
    void propertiesUpdateWithRestartEndsTheProcess() throws Exception {
        assertThat(exitCodeAfter("/api/ssm/update-properties",
                Map.of("properties", Map.of("ssm.try.key", "v"), "restartAfterUpdate", true))).isEqualTo(WRAPPER_EXIT_CODE);
    }

    @Test
    void jreUpdateWithRestartEndsTheProcess() throws Exception {
        assertThat(exitCodeAfter("/api/ssm/updateJre", form("jreZipFile", file("jre.zip", zip(Map.of("bin/java", "x"))),
                "restartAfterUpdate", "true"))).isEqualTo(WRAPPER_EXIT_CODE);
        // The JRE is staged under SoftwareUpdates/jre before the restart ends the process.
        assertThat(tmp.resolve("child/SoftwareUpdates/jre/bin/java")).exists();
    }

    @Test
    void completeSelfUpdateWithRestartEndsTheProcess() throws Exception {
        assertThat(exitCodeAfter("/api/ssm/completeSelfUpdate", form("propertiesJson", "{\"ssm.try.key\":\"v\"}",
                "restartAfterUpdate", "true"))).isEqualTo(WRAPPER_EXIT_CODE);
    }

    @Test
    void auditLogListsTheEntriesOtherJobsWriteAndFiltersByApplication() throws Exception {
        Path app = Files.createDirectories(tmp.resolve("audited"));
        // A unique id, so entries from earlier runs or tests do not match the filter.
        String id = "audited" + System.nanoTime();
        // Registering, backing up and creating the update folder are other jobs that write audit
        // entries.
        post("/api/applications", Map.of("applicationId", id, "applicationName", "Audited",
                "targetApplicationPath", app.toString(), "backupDirectory", tmp.resolve("audited-backups").toString()));
        post("/api/applications/" + id + "/backup", null);
        post("/api/ssm/jar-update/create-folder", null);

        List<Map<String, Object>> filtered = api().getForObject("/api/audit/logs?applicationId=" + id, List.class);
        // At least two entries match, and every one of them names the id in its details.
        assertThat(filtered).hasSizeGreaterThanOrEqualTo(2)
                .allSatisfy(e -> assertThat(e.get("details").toString()).contains(id));
        assertThat(filtered).anySatisfy(e -> assertThat(String.valueOf(e.get("backupId"))).startsWith("backup-"));
        List<Map<String, Object>> recent = api().getForObject("/api/audit/logs/recent?limit=3", List.class);
        assertThat(recent).hasSize(3);
        // Compared as strings, the first entry's timestamp is not before the third's.
        assertThat(recent.get(0).get("timestamp").toString()).isGreaterThanOrEqualTo(recent.get(2).get("timestamp").toString());
    }

    @Test
    void dashboardPageSignInStatusAndRedirects() throws Exception {
        // The default client does not follow redirects, so the 302 and its Location header stay
        // visible.
        HttpClient client = HttpClient.newHttpClient();
        for (String path : new String[] {"/", "/dashboard"}) {
            // Sends a basic sign-in header built from the user and password.
            HttpResponse<Void> redirect = client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                    .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:ssmadmin".getBytes()))
                    .build(), HttpResponse.BodyHandlers.discarding());
            assertThat(redirect.statusCode()).isEqualTo(302);
            assertThat(redirect.headers().firstValue("Location").orElseThrow()).endsWith("/ssm-dashboard.html");
        }
        assertThat(api().getForObject("/ssm-dashboard.html", String.class)).contains("/api/applications/dashboard-config");
        // Sign-in status reports OIDC off and nothing else.
        assertThat(api().getForObject("/api/auth/oidc-status", Map.class)).isEqualTo(Map.of("oidcEnabled", false));
    }
}
