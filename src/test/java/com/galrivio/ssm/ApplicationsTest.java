/*
 * Drives the application-manager endpoints end to end against the running server. Each test starts
 * with a fresh folder holding app.jar "v1" and an app.ini with [main] port=1 name=a, and most
 * tests register it through POST /api/applications. The tests cover CRUD, deploy, host services,
 * start, stop and status, uploads, batch updates, backups, retention, saving and reloading
 * settings, and a separately started program. Service commands run "systemctl" or "sc" from PATH,
 * and their effects are read back with serviceState. Backups go to "<id>-backups" under the temp
 * folder, which tests list directly to see what was kept.
 */
package com.galrivio.ssm;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Managed applications through /api/applications, with the service-manager stand-in on PATH.
 */
class ApplicationsTest extends ApiTestBase {

    /**
     * JUnit creates a new folder for each test and deletes it afterwards.
     */
    @TempDir
    Path tmp;

    /**
     * This is the running server's own configuration bean, so changes made here affect every later
     * request until they are undone.
     */
    @Autowired
    private MultiApplicationConfig multiAppConfig;

    /**
     * Registrations and service state files last for the whole server run. The static counter plus
     * nanoTime gives each test an id nobody has used before, for example "app3-812345678901".
     */
    private static int counter;
    private String id;
    private Path appDir;

    @BeforeEach
    void makeApplicationFolder() throws Exception {
        id = "app" + (++counter) + "-" + System.nanoTime();
        appDir = Files.createDirectories(tmp.resolve(id));
        Files.writeString(appDir.resolve("app.jar"), "v1");
        Files.writeString(appDir.resolve("app.ini"), "[main]\nport=1\nname=a\n");
    }

    /** Registers the application; its service is driven through `tool` (systemctl or sc), or none. */
    private Map<String, Object> register(String tool, String service) {
        // The map is returned so a test can change it and send it back, as the PUT in
        // addAListGetUpdateAndRemove does.
        Map<String, Object> app = new LinkedHashMap<>();
        app.put("applicationId", id);
        app.put("applicationName", "App " + id);
        app.put("targetApplicationPath", appDir.toString());
        app.put("executableName", "app.jar");
        app.put("configFileName", "app.ini");
        app.put("backupDirectory", tmp.resolve(id + "-backups").toString());
        app.put("enabled", true);
        // With a tool given, the commands look like "systemctl stop app1-...-d". Without one, no
        // service commands or names are registered.
        if (tool != null) {
            app.put("stopServiceCommand", tool + " stop " + service);
            app.put("startServiceCommand", tool + " start " + service);
            app.put("serviceNames", List.of(service));
        }
        assertThat(post("/api/applications", app).getStatusCode()).isEqualTo(HttpStatus.OK);
        return app;
    }

    private static void scCreate(String service) throws Exception {
        // sc must exit with 0. The service then exists but has not been started, which later sc
        // query and sc start calls depend on.
        assertThat(new ProcessBuilder("sc", "create", service).start().waitFor()).isZero();
    }

    private ResponseEntity<Map> upload(String action, String name, String content, Object... more) {
        // The upload comes first and any extra name-value pairs follow. For example,
        // upload("executable", "app.jar", "v2", "force", "true") posts file and force to
        // /api/applications/<id>/update/executable.
        Object[] parts = new Object[more.length + 2];
        parts[0] = "file";
        parts[1] = file(name, content);
        System.arraycopy(more, 0, parts, 2, more.length);
        return post("/api/applications/" + id + "/update/" + action, form(parts));
    }

    private String status() {
        // Only the message text is returned; tests check how it ends, for example "RUNNING".
        return (String) api().getForEntity("/api/applications/" + id + "/status", Map.class).getBody().get("message");
    }

    @Test
    void addListGetUpdateAndRemove() {
        Map<String, Object> app = register(null, null);
        assertThat(api().getForObject("/api/applications", List.class)).extracting("applicationId").contains(id);
        // This test setup has service controls turned off on the dashboard.
        assertThat(api().getForObject("/api/applications/dashboard-config", Map.class))
                .containsEntry("serviceControlsEnabled", false);

        app.put("description", "changed");
        ResponseEntity<Map> put = api().exchange("/api/applications/" + id, HttpMethod.PUT, new HttpEntity<>(app), Map.class);
        assertThat(put.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(api().getForObject("/api/applications/" + id, Map.class)).containsEntry("description", "changed");

        assertThat(api().exchange("/api/applications/" + id, HttpMethod.DELETE, null, Map.class).getStatusCode())
                .isEqualTo(HttpStatus.OK);
        // After the DELETE, a lookup of the same id finds nothing.
        assertThat(api().getForEntity("/api/applications/" + id, Map.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        // An unknown id is refused, not acted on
        ResponseEntity<Map> stop = post("/api/applications/" + id + "/stop", null);
        assertThat(stop.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        // The error message names the unknown id.
        assertThat(stop.getBody().get("message").toString()).contains(id);
    }

    @Test
    void deployExtractsTheZipAndInstallsItsService() throws Exception {
        Path target = tmp.resolve("deployed");
        Map<String, Object> request = Map.of("applicationId", id, "applicationName", "Deployed",
                "targetApplicationPath", target.toString(), "backupDirectory", tmp.resolve("deployed-backups").toString(),
                "executableName", "bin/app.exe", "serviceExecutablePath", "bin/app.exe");
        // The request is copied into a mutable map so the service fields can be added, and then
        // the whole map is sent as the JSON "deployRequest" part.
        request = new LinkedHashMap<>(request);
        // In Java source ".\\svc-user" is the text ".\svc-user", and it reaches the service's
        // state file unchanged.
        request.putAll(Map.of("serviceAccount", ".\\svc-user", "servicePassword", "pw", "serviceDescription", "Deployed app"));
        // A zip without the service's executable fails and leaves nothing behind, so it can be deployed again
        ResponseEntity<Map> failed = post("/api/applications/deploy", form("deployRequest",
                new ObjectMapper().writeValueAsString(request), "zipFile", file("app.zip", zip(Map.of("app.ini", "")))));
        assertThat(failed.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(target).doesNotExist();

        // Entries extract relative to the target folder, so "bin/app.exe" ends up at
        // target/bin/app.exe.
        byte[] zip = zip(Map.of("bin/app.exe", "exe", "app.ini", "[a]\nb=1\n"));
        ResponseEntity<Map> deployed = post("/api/applications/deploy",
                form("deployRequest", new ObjectMapper().writeValueAsString(request), "zipFile", file("app.zip", zip)));

        assertThat(deployed.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(read(target.resolve("bin/app.exe"))).isEqualTo("exe");
        assertThat(api().getForEntity("/api/applications/" + id, Map.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        // The stand-in's lines: state, binary path, account, description
        assertThat(Files.readAllLines(Path.of("stub-services", id)))
                .containsExactly("active", target.resolve("bin/app.exe").toString(), ".\\svc-user", "Deployed app");
    }

    @Test
    void hostServicesInstallExistAndUninstall() throws Exception {
        // The executable has to exist on disk for the install request to point at it.
        Files.writeString(appDir.resolve("svc.exe"), "exe");
        String service = id + "-svc";
        ResponseEntity<Map> installed = post("/api/applications/services/" + service + "/install?executablePath="
                + appDir.resolve("svc.exe") + "&displayName=Svc", null);
        assertThat(installed.getStatusCode()).isEqualTo(HttpStatus.OK);
        // Installing leaves the service in the "active" state.
        assertThat(serviceState(service)).isEqualTo("active");
        assertThat(api().getForObject("/api/applications/services/" + service + "/exists", Map.class))
                .containsEntry("success", true);
        // A second install of the same service is refused
        assertThat(post("/api/applications/services/" + service + "/install?executablePath="
                + appDir.resolve("svc.exe") + "&displayName=Svc", null).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);

        assertThat(api().exchange("/api/applications/services/" + service, HttpMethod.DELETE, null, Map.class)
                .getStatusCode()).isEqualTo(HttpStatus.OK);
        // Removing the service deletes its state file, so the lookup returns null and "exists"
        // reports false.
        assertThat(serviceState(service)).isNull();
        assertThat(api().getForObject("/api/applications/services/" + service + "/exists", Map.class))
                .containsEntry("success", false);
    }

    @Test
    void stopStartRestartAndStatusThroughSystemctlAndSc() throws Exception {
        // Start and stop run the registered systemctl commands; the status message reflects each
        // step.
        register("systemctl", id + "-d");
        assertThat(post("/api/applications/" + id + "/start", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(status()).endsWith("RUNNING");
        assertThat(post("/api/applications/" + id + "/stop", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(status()).endsWith("STOPPED");
    }

    @Test
    void statusRightAfterARestartIsNotTheCachedOne() throws Exception {
        // The service is created but not started, so the first status is STOPPED.
        scCreate(id + "-w");
        register("sc", id + "-w");
        assertThat(status()).endsWith("STOPPED");
        assertThat(post("/api/applications/" + id + "/restart", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        // The status asked for right after the restart has to show the new state, not the one read
        // before it.
        assertThat(status()).endsWith("RUNNING");
        assertThat(serviceState(id + "-w")).isEqualTo("active");
    }

    @Test
    void executableUpdateStopsTheServiceAndStartsItAgain() throws Exception {
        String service = id + "-d";
        register("systemctl", service);
        // The service is started before the update so the update has to stop it and start it
        // again; afterwards it is active once more.
        new ProcessBuilder("systemctl", "start", service).start().waitFor();

        ResponseEntity<Map> updated = upload("executable", "app.jar", "v2");
        assertThat(updated.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(read(appDir.resolve("app.jar"))).isEqualTo("v2");
        assertThat(serviceState(service)).isEqualTo("active");
        // The backup made by the update appears in the application's backup list under the
        // backupId it returned.
        assertThat(api().exchange("/api/applications/" + id + "/backups", HttpMethod.GET, null,
                new ParameterizedTypeReference<List<Map<String, Object>>>() {}).getBody())
                .extracting("backupId").contains(updated.getBody().get("backupId"));
    }

    @Test
    void executableUpdateRollsBackWhenTheServiceWillNotStartUnlessForced() {
        // "ghost" was never created, so `sc start ghost` fails
        register("sc", id + "-ghost");

        // The start after replacing the jar fails, so the update is undone: the reply is 400 with
        // "rolled back" and app.jar is "v1" again.
        ResponseEntity<Map> refused = upload("executable", "app.jar", "v2");
        assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(refused.getBody().get("message").toString()).contains("rolled back");
        assertThat(appDir.resolve("app.jar")).hasContent("v1");

        // With force=true the failed start is accepted, and the new jar stays in place.
        assertThat(upload("executable", "app.jar", "v2", "force", "true").getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(appDir.resolve("app.jar")).hasContent("v2");
    }

    @Test
    void configUpdateMergeByNameAndOtherFile() throws Exception {
        register(null, null);
        // A config upload merges into the existing file: the uploaded port=2 replaces port=1, and
        // name=a, absent from the upload, is kept.
        ResponseEntity<Map> config = upload("config", "new.ini", "[main]\nport=2\n");
        assertThat(config.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(config.getBody().get("backupId").toString()).startsWith("backup-config-");
        assertThat(read(appDir.resolve("app.ini"))).contains("port=2").contains("name=a");

        // merge-by-name merges into the application file with the uploaded part's name, here
        // app.ini, adding extra=3 and keeping port=2.
        assertThat(upload("config/merge-by-name", "app.ini", "[main]\nextra=3\n").getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(read(appDir.resolve("app.ini"))).contains("extra=3").contains("port=2");

        // A relative targetPath resolves under the application folder, missing folders are
        // created, and a backup folder named by the returned id is made.
        ResponseEntity<Map> other = upload("file", "data.txt", "data", "targetPath", "sub/data.txt");
        assertThat(other.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(appDir.resolve("sub/data.txt")).hasContent("data");
        assertThat(tmp.resolve(id + "-backups").resolve(other.getBody().get("backupId").toString())).isDirectory();

        // An absolute path is taken inside the application folder only
        assertThat(upload("file", "data.txt", "abs", "targetPath", appDir.resolve("sub/abs.txt").toString())
                .getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(appDir.resolve("sub/abs.txt")).hasContent("abs");
        // A path outside the application folder is refused with 400, and no file is written there.
        assertThat(upload("file", "data.txt", "out", "targetPath", tmp.resolve("outside.txt").toString())
                .getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(tmp.resolve("outside.txt")).doesNotExist();
    }

    @Test
    void keysBeforeAnyHeaderStayGlobalKeysAndComeFirst() throws Exception {
        register(null, null);
        // A key above the first header stays at the top of the file, and no "[default]" section is
        // added. A later merge replaces that key in place.
        assertThat(upload("config", "new.ini", "top=2\n[main]\nport=5\n").getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(read(appDir.resolve("app.ini"))).startsWith("top=2").contains("[main]", "port=5", "name=a")
                .doesNotContain("[default]");
        assertThat(upload("config/merge-by-name", "app.ini", "top=3\n").getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(read(appDir.resolve("app.ini"))).startsWith("top=3").doesNotContain("[default]", "top=2");

        // A properties-style file given a section: its bare keys stay above the header
        Files.writeString(appDir.resolve("app.ini"), "a=1\n");
        // The old bare key a=1 stays on the first line, and the new section follows it.
        assertThat(upload("config", "new.ini", "[s]\nk=v\n").getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(read(appDir.resolve("app.ini"))).startsWith("a=1\n").contains("[s]\nk=v");
    }

    @Test
    void configUpdateAndMergeByNameOnAPropertiesStyleFile() throws Exception {
        register(null, null);
        // The type comes from the content: without a [section] header it is a properties file
        String old = "server.port=8080\nmode=prod\nname=a\n";
        Files.writeString(appDir.resolve("app.ini"), old);
        // A properties-style file is merged key by key: server.port and mode are replaced, name=a
        // is kept, and no section header is added. The backup holds the old text unchanged.
        ResponseEntity<Map> config = upload("config", "new.properties", "server.port=9090\nmode=test\n");
        assertThat(config.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(read(appDir.resolve("app.ini"))).contains("server.port=9090", "mode=test", "name=a")
                .doesNotContain("prod", "8080", "[");
        assertThat(tmp.resolve(id + "-backups/" + config.getBody().get("backupId") + "/app.ini")).hasContent(old);

        // write creates the config folder, so merge-by-name finds "application.properties" in a
        // subfolder and updates that file.
        write(appDir.resolve("config/application.properties"), "server.port=1\nother=x\n");
        assertThat(upload("config/merge-by-name", "application.properties", "server.port=2\n").getStatusCode())
                .isEqualTo(HttpStatus.OK);
        assertThat(read(appDir.resolve("config/application.properties"))).contains("server.port=2", "other=x")
                .doesNotContain("[");
    }

    @Test
    void configUpdateAndMergeByNameKeepADottedKeyInASection() throws Exception {
        register(null, null);
        // log.level is treated as an ordinary key of [main]; later uploads replace it, first with
        // DEBUG and then with WARN through a merge.
        String old = "[main]\nname=gamma\nlog.level=INFO\n";
        Files.writeString(appDir.resolve("app.ini"), old);
        ResponseEntity<Map> config = upload("config", "new.ini", "[main]\nname=gamma2\n");
        assertThat(config.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(read(appDir.resolve("app.ini"))).contains("[main]", "name=gamma2", "log.level=INFO");
        assertThat(tmp.resolve(id + "-backups/" + config.getBody().get("backupId") + "/app.ini")).hasContent(old);

        assertThat(upload("config", "new.ini", "[main]\nlog.level=DEBUG\n").getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(read(appDir.resolve("app.ini"))).contains("[main]", "name=gamma2", "log.level=DEBUG").doesNotContain("INFO");

        assertThat(upload("config/merge-by-name", "app.ini", "[main]\nextra=3\nlog.level=WARN\n").getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(read(appDir.resolve("app.ini"))).contains("extra=3", "name=gamma2", "log.level=WARN").doesNotContain("DEBUG");
    }

    @Test
    void batchUpdatePlacesEveryPartAndRollsBackWhenAStepFails() throws Exception {
        register(null, null);
        // A batch with four kinds of part: the executable; extra files matched by position to
        // additionalFilePaths; zips extracted into directoryPaths; and config files merged into
        // the same-named files.
        ResponseEntity<Map> batch = post("/api/applications/" + id + "/update/batch", form(
                "executable", file("app.jar", "v2"),
                "additionalFiles", file("extra.txt", "extra"), "additionalFilePaths", "lib/extra.txt",
                "directories", file("web.zip", zip(Map.of("index.html", "hi"))), "directoryPaths", "web",
                "configFiles", file("app.ini", "[main]\nport=9\n")));
        assertThat(batch.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(appDir.resolve("app.jar")).hasContent("v2");
        assertThat(appDir.resolve("lib/extra.txt")).hasContent("extra");
        assertThat(appDir.resolve("web/index.html")).hasContent("hi");
        assertThat(read(appDir.resolve("app.ini"))).contains("port=9").contains("name=a");

        // "../outside.txt" leaves the application folder, so the whole batch is undone: app.jar
        // goes back to "v2" even though "v3" came first in the form, and nothing is written
        // outside.
        ResponseEntity<Map> failed = post("/api/applications/" + id + "/update/batch", form(
                "executable", file("app.jar", "v3"),
                "additionalFiles", file("x.txt", "x"), "additionalFilePaths", "../outside.txt"));
        assertThat(failed.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(failed.getBody().get("message").toString()).contains("rolled back");
        assertThat(appDir.resolve("app.jar")).hasContent("v2");
        assertThat(tmp.resolve("outside.txt")).doesNotExist();
    }

    @Test
    void backupRestoreAndConfigOnlyRestore() throws Exception {
        register(null, null);
        // A full backup is taken, the jar is broken, and restoring that backup brings "v1" back.
        String backupId = (String) post("/api/applications/" + id + "/backup", null).getBody().get("backupId");
        Files.writeString(appDir.resolve("app.jar"), "broken");
        assertThat(post("/api/applications/" + id + "/restore?backupId=" + backupId, null).getStatusCode())
                .isEqualTo(HttpStatus.OK);
        assertThat(appDir.resolve("app.jar")).hasContent("v1");

        // A backup created by a config upload restores only the config file: port=1 comes back
        // while the jar keeps "kept".
        String configBackup = (String) upload("config", "new.ini", "[main]\nport=5\n").getBody().get("backupId");
        Files.writeString(appDir.resolve("app.jar"), "kept");
        assertThat(post("/api/applications/" + id + "/restore?backupId=" + configBackup, null).getStatusCode())
                .isEqualTo(HttpStatus.OK);
        assertThat(read(appDir.resolve("app.ini"))).contains("port=1");
        assertThat(appDir.resolve("app.jar")).hasContent("kept");
    }

    @Test
    void aFailedBackupOrRestoreLeavesNoFolderAndTheServiceRunning() throws Exception {
        register("systemctl", id);
        post("/api/applications/" + id + "/start", null);
        String backupId = (String) post("/api/applications/" + id + "/backup", null).getBody().get("backupId");
        // Restoring an unknown backup fails with 400, and the service is still active afterwards.
        assertThat(post("/api/applications/" + id + "/restore?backupId=no-such-backup", null).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(serviceState(id)).isEqualTo("active");

        // Moving the application folder away makes the next backup fail, and no partial folder is
        // left beside the earlier backup.
        Files.move(appDir, tmp.resolve("moved"));
        assertThat(post("/api/applications/" + id + "/backup", null).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        try (var backups = Files.list(tmp.resolve(id + "-backups"))) {
            assertThat(backups.map(b -> b.getFileName().toString())).containsExactly(backupId);
        }
    }

    @Test
    void retentionKeepsTheNewestBackups() throws Exception {
        register(null, null);
        List<String> ids = new ArrayList<>();
        // The old retention is saved and put back in finally, because the bean is shared with
        // every other test.
        int retention = multiAppConfig.getBackupRetentionCount();
        multiAppConfig.setBackupRetentionCount(3);
        try {
            for (int i = 0; i < 5; i++) {
                ids.add((String) post("/api/applications/" + id + "/backup", null).getBody().get("backupId"));
            }
        } finally {
            multiAppConfig.setBackupRetentionCount(retention);
        }
        try (var backups = Files.list(tmp.resolve(id + "-backups"))) {
            // Five backups with a retention of three leave the last three ids, those at indexes 2,
            // 3 and 4.
            assertThat(backups.map(b -> b.getFileName().toString())).containsExactlyInAnyOrderElementsOf(ids.subList(2, 5));
        }
    }

    @Test
    void savedConfigurationReloadsFromTheSettingsFile() throws Exception {
        register("systemctl", id + "-d");
        // Saving writes config/application.properties in the working folder with one
        // "ssm.app-manager.applications.<id>.<key> = value" line per setting.
        assertThat(post("/api/applications/config/save", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        Path settings = Path.of("config", "application.properties");
        String prefix = "ssm.app-manager.applications." + id;
        assertThat(read(settings)).contains(prefix + ".start-service-command = systemctl start " + id + "-d");

        // The file is edited by hand; after a reload the new name appears, and the service names
        // are still read from the file.
        Files.writeString(settings, read(settings).replace("App " + id, "Renamed"));
        assertThat(post("/api/applications/config/reload", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(api().getForObject("/api/applications/" + id, Map.class))
                .containsEntry("applicationName", "Renamed")
                .containsEntry("serviceNames", List.of(id + "-d"));
    }

    @Test
    void startReadsTheSettingsFileAndRegistersTheMediaServerInstall() throws Exception {
        // Not under a JUnit folder: the code keeps test paths out of the settings file
        Path ms = Files.createTempDirectory("ms-install");
        // Only the "Windows x64" folder is created; the test expects it to become the media-server
        // entry's target path.
        Files.createDirectories(ms.resolve("Windows x64"));
        Path work = tmp.resolve("started");
        Files.createDirectories(work.resolve("config"));
        Files.writeString(work.resolve("config/application.properties"),
                "ssm.app-manager.applications.preset.application-name = Preset\n"
                        + "ssm.app-manager.applications.preset.target-application-path = " + appDir + "\n");
        // The program runs with work as its folder and the extra environment variable, and the try
        // block closes it once the checks are done.
        try (ChildProgram child = ChildProgram.start(work, Map.of("MS_USER_INSTALL_DIR", ms.toString()))) {
            // The list holds both the preset from the settings file and the media-server entry,
            // whose stop command is an sc command.
            assertThat(child.api.getForObject("/api/applications", List.class)).extracting("applicationId")
                    .contains("preset", "sick-media-server");
            assertThat(child.api.getForObject("/api/applications/sick-media-server", Map.class))
                    .containsEntry("stopServiceCommand", "sc stop sick-bip-is");
        }
        // After the program ends, its settings file also holds the media-server entry's target
        // path.
        assertThat(read(work.resolve("config/application.properties")))
                .contains("ssm.app-manager.applications.sick-media-server.target-application-path = " + ms.resolve("Windows x64"));
    }

    @Test
    void runtimeListsEachApplicationWithUnknownStatusOnLinux() {
        register(null, null);
        // Without service commands, an application on Linux is listed in the runtime view with
        // status "UNKNOWN".
        assertThat(api().getForObject("/api/applications/runtime", List.class))
                .anySatisfy(info -> assertThat((Map<String, Object>) info).containsEntry("applicationId", id)
                        .containsEntry("status", "UNKNOWN"));
    }
}
