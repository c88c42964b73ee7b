/*
 * Checks the PA install scan and registration, and the MySQL command runner against a local
 * MariaDB. It also covers the my.ini steps of MySQL recovery, the auto-recovery suppression window
 * and the system resources endpoint. paTree writes a fake PA install under a per-test temp folder
 * that several tests reuse. The command-runner test starts a child program with the runner on,
 * then checks its log and the database rows.
 */
package com.galrivio.ssm;

import static org.assertj.core.api.Assertions.assertThat;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.galrivio.ap.encryptor.core.RSAStringEncryptor;
import com.galrivio.ssm.mysql.MySQLAutoRecoverySuppression;
import com.galrivio.ssm.mysql.MySQLRecoveryService;
import com.galrivio.ssm.ssms_mysql.command.SSMSMySQLCommandRunnerService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * PA scan and registration, the MySQL command runner against the local MariaDB (started by
 * .ci/run), the my.ini steps of MySQL recovery, the suppression window, and system resources.
 */
class PaAndMySqlTest extends ApiTestBase {

    /** The MariaDB user that .ci/run makes. */
    private static final String DB_USER = "ssm";
    private static final String DB_PASSWORD = "ssm-pass";

    /**
     * A fresh folder for each test, so each paTree starts empty.
     */
    @TempDir
    Path tmp;

    @Autowired
    private MySQLRecoveryService recoveryService;

    @Autowired
    private MySQLAutoRecoverySuppression suppression;

    @Autowired
    private ApplicationContext context;

    /** A PA install tree: three core components, MySQL, and the optional Node-RED. */
    private Path paTree() throws Exception {
        // The scan test expects exactly five present ids from this tree: the three lda ones,
        // mysqllda and node-red.
        Path root = tmp.resolve("pa");
        write(root.resolve("installation.conf"), "Product.name=Process Automation\nProduct.version=5.1\nBuildId=77\n");
        for (String xml : new String[] {"lda-aap.xml", "lda-dacq.xml", "lda-services.xml"}) {
            write(root.resolve(xml), "<service/>");
        }
        write(root.resolve("lda-properties/aap_application.properties"), "server.port=1\n");
        write(root.resolve("MySQL-Server/bin/mysqld.exe"), "exe");
        write(root.resolve("MySQL Data/my.ini"), "[mysqld]\nport=3306\n");
        write(root.resolve("node-red/nodered.exe"), "exe");
        return root;
    }

    @Test
    void scanReadsTheProductAndFindsTheComponents() throws Exception {
        ResponseEntity<Map> scan = post("/api/pa/scan", Map.of("installationPath", paTree().toString()));
        assertThat(scan.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat((Map<String, Object>) scan.getBody().get("product")).containsEntry("name", "Process Automation")
                .containsEntry("version", "5.1").containsEntry("buildId", "77");
        List<Map<String, Object>> components = (List<Map<String, Object>>) scan.getBody().get("components");
        // Only components flagged present are compared; the scan may also list absent ones.
        assertThat(components).filteredOn(c -> Boolean.TRUE.equals(c.get("present"))).extracting("applicationId")
                .containsExactlyInAnyOrder("lda-aap", "lda-dacq", "lda-services", "mysqllda", "node-red");

        // No installation.conf: the scan still answers, with an empty product; a missing folder is refused
        Path bare = Files.createDirectories(tmp.resolve("bare"));
        Files.writeString(bare.resolve("lda-aap.xml"), "<service/>");
        Map<String, Object> product = (Map<String, Object>) post("/api/pa/scan", Map.of("installationPath", bare.toString()))
                .getBody().get("product");
        // The product keys stay present with null values, while installationRoot is the scanned
        // folder.
        assertThat(product).containsEntry("name", null).containsEntry("installationRoot", bare.toString());
        assertThat(post("/api/pa/scan", Map.of("installationPath", tmp.resolve("none").toString())).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void registerAddsThenUpdatesAndTheMySqlConfigResolvesToTheScannedIni() throws Exception {
        Path root = paTree();
        // Clears ids left by earlier tests so the first registration counts them as new.
        for (String id : new String[] {"lda-aap", "lda-dacq", "lda-services", "mysqllda", "node-red"}) {
            api().delete("/api/applications/" + id);
        }
        ResponseEntity<Map> first = post("/api/pa/register", Map.of("installationPath", root.toString(),
                "registerOptionalIfPresent", false, "backupDirectoryBase", tmp.resolve("backups").toString()));
        assertThat(first.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(first.getBody()).containsEntry("registered", 4);
        assertThat((List<String>) first.getBody().get("applicationIds")).doesNotContain("node-red").contains("mysqllda");

        // Without the flag, node-red is registered now (1) and the other four count as updated.
        ResponseEntity<Map> second = post("/api/pa/register", Map.of("installationPath", root.toString(),
                "backupDirectoryBase", tmp.resolve("backups").toString()));
        assertThat(second.getBody()).containsEntry("registered", 1).containsEntry("updated", 4);
        assertThat(api().getForObject("/api/applications/mysqllda", Map.class))
                .containsEntry("startServiceCommand", "sc start mysqllda");

        // Its registered config is the scanned my.ini under the install root
        assertThat(new ProcessBuilder("sc", "create", "mysqllda").start().waitFor()).isIn(0, 1073 & 0xFF);
        // The start's result is not checked.
        new ProcessBuilder("sc", "start", "mysqllda").start().waitFor();
        ResponseEntity<Map> config = post("/api/applications/mysqllda/update/config",
                form("file", file("my.ini", "[mysqld]\nmax_connections=50\n")));
        assertThat(config.getStatusCode()).as(String.valueOf(config.getBody())).isEqualTo(HttpStatus.OK);
        // The uploaded my.ini lands on the scanned file, and the existing port line survives next
        // to max_connections.
        assertThat(read(root.resolve("MySQL Data/my.ini"))).contains("max_connections").contains("port");

        // Stopping the MySQL application on purpose keeps auto-recovery away until it starts again
        assertThat(post("/api/applications/mysqllda/stop", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(suppression.isSuppressed()).isTrue();
        assertThat(post("/api/applications/mysqllda/start", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(suppression.isSuppressed()).isFalse();
    }

    @Test
    void recoveryRaisesForceRecoveryOneToSixThenRemovesIt() throws Exception {
        Path myIni = write(tmp.resolve("my.ini"), "[client]\nport=3306\n[mysqld]\ndatadir=/data\n");
        // Captures the recovery service's log lines through a logback ListAppender; the finally
        // detaches it so it does not linger for other tests.
        Logger logger = (Logger) LoggerFactory.getLogger(MySQLRecoveryService.class);
        ListAppender<ILoggingEvent> events = new ListAppender<>();
        events.start();
        logger.addAppender(events);
        try {
            // sc runs through cmd.exe here as on Windows, so no level starts MySQL
            assertThat(recoveryService.attemptRecovery("mysqllda", myIni.toString(), List.of())).isFalse();
        } finally {
            logger.detachAppender(events);
        }
        // All six levels are tried in order, once each.
        assertThat(events.list).extracting(ILoggingEvent::getFormattedMessage).filteredOn(m -> m.startsWith("Trying recovery level"))
                .containsExactly("Trying recovery level 1...", "Trying recovery level 2...", "Trying recovery level 3...",
                        "Trying recovery level 4...", "Trying recovery level 5...", "Trying recovery level 6...");
        // After the failed attempts the forced-recovery setting is gone, while the other sections
        // and keys remain.
        assertThat(read(myIni)).doesNotContain("innodb_force_recovery").contains("datadir").contains("[client]");
        // A backup named my.ini.backup.* is left under backups/mysql in the working folder.
        try (var backups = Files.list(Path.of("backups", "mysql"))) {
            assertThat(backups.map(p -> p.getFileName().toString())).anyMatch(n -> n.startsWith("my.ini.backup."));
        }
        // A my.ini that does not exist also ends in false.
        assertThat(recoveryService.attemptRecovery("mysqllda", tmp.resolve("absent.ini").toString(), List.of())).isFalse();
    }

    @Test
    void commandRunnerRunsSqlAndEncryptedFilesAndPaComponentsRegisterAtStart() throws Exception {
        // Switched off in this program's test settings: no runner at all
        assertThat(context.getBeanProvider(SSMSMySQLCommandRunnerService.class).getIfAvailable()).isNull();

        // A unique table name, so repeated runs against the same database do not collide on CREATE
        // TABLE.
        String table = "runner_" + System.nanoTime();
        Path work = tmp.resolve("runner");
        // Three files, run in name order: 01 creates and inserts "plain", 02 targets a database
        // that does not exist, and 03 is an encrypted insert.
        write(work.resolve("SQL/01-create.sql"), "CREATE DATABASE IF NOT EXISTS ssm_test;\n"
                + "CREATE TABLE ssm_test." + table + " (name VARCHAR(20));\n"
                + "INSERT INTO ssm_test." + table + " VALUES ('plain');\n");
        write(work.resolve("SQL/02-broken.sql"), "INSERT INTO no_such_db.t VALUES (1);\n");
        // Encrypted with RSAStringEncryptor; the runner must decrypt .enc files before running
        // them.
        write(work.resolve("SQL/03-secret.enc"),
                new RSAStringEncryptor().rsaEncrypt("INSERT INTO ssm_test." + table + " VALUES ('encrypted');"));
        Path root = paTree();

        // A media-server install under a test folder is registered but kept out of the settings file
        Path ms = Files.createDirectories(tmp.resolve("ms/Windows x64")).getParent();
        // A child program with the runner on after 1 s and the MariaDB credentials; closing it in
        // try-with-resources stops it.
        try (ChildProgram child = ChildProgram.start(work, Map.of("PA_USER_INSTALL_DIR", root.toString(), "MS_USER_INSTALL_DIR", ms.toString()),
                "--ssm.mysql.runner.enabled=true", "--ssm.mysql.runner.command-runner-delay-seconds=1",
                "--ssm.mysql.runner.database.username=" + DB_USER, "--ssm.mysql.runner.database.password=" + DB_PASSWORD,
                "--ssm.mysql.runner.database.port=3306")) {
            Path log = work.resolve("ssms-mysql-logs/mysql-commands.log");
            // Polls every 200 ms, up to 100 times, until the log has its three result lines; the
            // error in 02 must not stop 03.
            for (int i = 0; i < 100 && (!Files.exists(log) || Files.readAllLines(log).size() < 3); i++) {
                Thread.sleep(200);
            }
            List<String> lines = Files.readAllLines(log);
            assertThat(lines).hasSize(3);
            assertThat(lines.get(0)).contains("01-create.sql: OK");
            assertThat(lines.get(1)).contains("02-broken.sql: ERROR");
            assertThat(lines.get(2)).contains("03-secret.enc: OK");

            // At start the child registers the PA components and the media server from the two
            // install-dir variables.
            assertThat(child.api.getForObject("/api/applications", List.class)).extracting("applicationId")
                    .contains("lda-aap", "mysqllda", "node-red", "sick-media-server");
            assertThat(read(work.resolve("config/application.properties"))).contains("ssm.app-manager.applications.lda-aap")
                    .doesNotContain("sick-media-server");
        }
        // Both inserts must be present, one plain and one decrypted, so the count is 2.
        try (Connection db = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/ssm_test", DB_USER, DB_PASSWORD);
             PreparedStatement query = db.prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE name IN (?, ?)")) {
            query.setString(1, "plain");
            query.setString(2, "encrypted");
            try (ResultSet rs = query.executeQuery()) {
                rs.next();
                assertThat(rs.getInt(1)).isEqualTo(2);
            }
        }
    }

    @Test
    void systemResourcesDescribeThisHost() {
        // The memory and disk figures are only checked for sign and presence, since they depend on
        // the host.
        Map<String, Object> resources = api().getForObject("/api/system/resources", Map.class);
        assertThat(resources.get("hostname")).isNotNull();
        assertThat(((Number) resources.get("memoryTotalMB")).longValue()).isPositive();
        assertThat((List<Map<String, Object>>) resources.get("disks")).isNotEmpty()
                .allSatisfy(d -> assertThat(((Number) d.get("totalGB")).longValue()).isNotNegative());
    }
}
