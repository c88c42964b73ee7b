/*
 * Exercises the certificate and SQL encryption endpoints in two ways: against the shared test
 * server from ApiTestBase, which has no install environment, and against child processes started
 * through ChildProgram on PA, MS and EA install trees built under the temp folder. One PKCS12
 * keystore is generated by makePfx before any test and uploaded by most of them, so its PASSWORD
 * and ALIAS are what the tests expect to read back. The two tests that change state seen by the
 * shared server undo it in finally blocks. Child-process tests first show that apply is refused
 * while a required file is absent, then add that file, apply again and read each updated file
 * back.
 */
package com.galrivio.ssm;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.assertj.core.api.Assertions.assertThat;

import com.galrivio.ap.decryptor.rsa.RSADecryptor;
import com.galrivio.ssm.certmanager.CertUpdateRunner;
import com.galrivio.ssm.certmanager.CertificateBackupManager;
import com.galrivio.ssm.certmanager.CertificateConfig;
import com.galrivio.ssm.service.IAuditLogService;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Certificate and SQL encryption jobs: in this program (no install detected) and in child programs
 * started on PA and EA install trees made here.
 */
@ExtendWith(OutputCaptureExtension.class)
class CertificatesTest extends ApiTestBase {

    /**
     * Used as both the store and key password in makePfx, and expected back from every decryption
     * and rewritten property.
     */
    private static final String PASSWORD = "secret1";
    private static final String ALIAS = "ssm-test";

    @TempDir
    static Path tmp;
    /**
     * Set once by makePfx; tests upload its bytes and compare copied keystores byte for byte
     * against it.
     */
    static Path pfx;

    @Autowired
    private IAuditLogService auditLogService;

    @Autowired
    private CertificateConfig certificateConfig;

    @Autowired
    private CertUpdateRunner certUpdateRunner;

    /**
     * Runs the keytool helper with the keytool command's arguments to create a 2048-bit RSA key
     * pair, valid for 30 days, with subject CN=ssm-test. The info tests later expect to see that
     * subject and alias.
     */
    @BeforeAll
    static void makePfx() throws Exception {
        pfx = tmp.resolve("cert.pfx");
        keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=ssm-test", "-storetype", "PKCS12", "-keystore", pfx.toString(),
                "-storepass", PASSWORD, "-keypass", PASSWORD);
    }

    /**
     * Builds the /apply form as alternating name/value pairs and re-reads the keystore bytes on
     * each call. Password and alias are parameters so that a test can send a wrong password.
     */
    private static Object[] applyForm(String password, String alias) throws Exception {
        return new Object[] {"pfxFile", file("cert.pfx", Files.readAllBytes(pfx)), "password", password, "alias", alias};
    }

    /**
     * Parses a properties file so that assertions check keys and values rather than raw text;
     * try-with-resources closes the stream before the Properties object is returned.
     */
    private static Properties load(Path file) throws Exception {
        Properties props = new Properties();
        try (var in = Files.newInputStream(file)) {
            props.load(in);
        }
        return props;
    }

    /**
     * Adds the Artemis and JRE parts of an install tree: a stub artemis script copied from a path
     * relative to the test's working directory, a broker.xml whose acceptor holds "old" passwords
     * so their replacement can be seen, and the running JRE's cacerts. The script copy has no
     * REPLACE_EXISTING option, so each root may be passed here only once.
     */
    private static void copyArtemisAndCacerts(Path root) throws Exception {
        Path artemis = Files.createDirectories(root.resolve("apache-artemis/SICK/bin")).resolve("artemis");
        Files.copy(Path.of("../../stubs/artemis/artemis"), artemis);
        write(root.resolve("apache-artemis/SICK/etc/broker.xml"),
                "<acceptor>tcp://0.0.0.0:61617?sslEnabled=true;keyStorePassword=old;trustStorePassword=old</acceptor>\n");
        Files.createDirectories(root.resolve("jre/lib/security"));
        Files.copy(Path.of(System.getProperty("java.home"), "lib", "security", "cacerts"),
                root.resolve("jre/lib/security/cacerts"), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The shared server sees none of the install variables, so apply must answer 400 with this
     * message.
     */
    @Test
    void applyIsRefusedWhenNoInstallIsDetected() throws Exception {
        ResponseEntity<String> refused = api().postForEntity("/api/certificates/apply", form(applyForm(PASSWORD, ALIAS)), String.class);
        assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(refused.getBody()).contains("Neither PA nor MS nor Enterprise installed");
    }

    /**
     * The file is deleted first so the first status call sees no configuration. It is then written
     * with the certLocation, LimaKilo and alias keys, and info must read the keystore and report
     * the alias and subject from makePfx. The finally block removes the file so that other tests
     * on the shared server do not pick it up.
     */
    @Test
    void statusAndInfoReadCertProperties() throws Exception {
        Path certProperties = Path.of("certs", "cert.properties");
        Files.deleteIfExists(certProperties);
        assertThat(api().getForObject("/api/certificates/status", String.class)).startsWith("No certificate configuration");
        write(certProperties, "certLocation=" + pfx + "\nLimaKilo=" + PASSWORD + "\nalias=" + ALIAS + "\n");
        try {
            assertThat(api().getForObject("/api/certificates/status", String.class)).startsWith("Certificate configuration found");
            assertThat(api().getForObject("/api/certificates/info", Map.class))
                    .containsEntry("status", "Valid").containsEntry("alias", ALIAS).containsEntry("subject", "CN=ssm-test");
        } finally {
            Files.delete(certProperties);
        }
    }

    @Test
    void readAliasAndAWrongPassword() throws Exception {
        // read-alias opens the uploaded store with the given password and returns the alias held
        // in it.
        assertThat(api().postForObject("/api/certificates/read-alias",
                form("pfxFile", file("cert.pfx", Files.readAllBytes(pfx)), "password", PASSWORD), Map.class))
                .containsEntry("alias", ALIAS);
        // With the wrong password the same endpoint answers 400, and the error entry names the
        // cause.
        ResponseEntity<Map> wrong = post("/api/certificates/read-alias",
                form("pfxFile", file("cert.pfx", Files.readAllBytes(pfx)), "password", "wrong"));
        assertThat(wrong.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(wrong.getBody().get("error").toString()).contains("Invalid password");
    }

    @Test
    void encryptedPasswordAndSqlDecryptToTheInput() throws Exception {
        // encryptedPA must decrypt with RSADecryptor back to the plain password, while encryptedMS
        // must be non-blank and a different string.
        Map<String, Object> encrypted = api().postForObject("/api/certificates/encrypt-password?password=" + PASSWORD, null, Map.class);
        assertThat(encrypted).containsEntry("verificationPassed", true);
        assertThat(new RSADecryptor().rsaDecrypt((String) encrypted.get("encryptedPA"), false)).isEqualTo(PASSWORD);
        assertThat((String) encrypted.get("encryptedMS")).isNotBlank().isNotEqualTo(encrypted.get("encryptedPA"));

        // Each line is 25 characters, so 40 lines give a 1000-character input for the SQL
        // encryption endpoint.
        String sql = "CREATE TABLE t (id INT);\n".repeat(40);
        ResponseEntity<String> enc = api().postForEntity("/api/sql/encrypt", form("sqlFile", file("setup.sql", sql)), String.class);
        // The download name keeps the base name of the upload and swaps its extension: setup.sql
        // becomes setup.enc.
        assertThat(enc.getHeaders().getContentDisposition().getFilename()).isEqualTo("setup.enc");
        // The encrypted body must contain no whitespace and must decrypt to exactly the uploaded
        // text.
        assertThat(enc.getBody()).doesNotContainAnyWhitespaces();
        assertThat(new RSADecryptor().rsaDecrypt(enc.getBody(), false)).isEqualTo(sql);
    }

    @Test
    void rekeyReturnsThePfxUnderTheNewPasswordAndAlias() throws Exception {
        // Changes the password to other2 and the alias to renamed. The response body must open as
        // PKCS12 under the new password and hold a key entry under the new alias.
        ResponseEntity<byte[]> rekeyed = api().postForEntity("/api/certificates/rekey", form(
                "pfxFile", file("cert.pfx", Files.readAllBytes(pfx)), "oldPassword", PASSWORD, "newPassword", "other2",
                "oldAlias", ALIAS, "newAlias", "renamed"), byte[].class);
        assertThat(rekeyed.getStatusCode()).isEqualTo(HttpStatus.OK);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(rekeyed.getBody()), "other2".toCharArray());
        assertThat(store.isKeyEntry("renamed")).isTrue();
    }

    @Test
    void aModernRekeyAfterALegacyOneWritesTheModernFormat() throws Exception {
        // The DER of SHA-256's object id, which the modern format's MAC names and the legacy one's does not
        String sha256 = new String(new byte[] {0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01}, ISO_8859_1);
        // Rekeys twice with the same password and alias, legacy first and then modern, so the
        // second run shows that a legacy request does not leave later output in the legacy format.
        for (boolean legacy : new boolean[] {true, false}) {
            byte[] rekeyed = api().postForObject("/api/certificates/rekey", form(
                    "pfxFile", file("cert.pfx", Files.readAllBytes(pfx)), "oldPassword", PASSWORD, "newPassword", PASSWORD,
                    "oldAlias", ALIAS, "newAlias", ALIAS, "useLegacyAlgorithms", legacy), byte[].class);
            // ISO_8859_1 maps each byte to one char and back, so searching the string is the same
            // as searching the raw bytes. The object id must be present exactly when legacy is
            // false.
            assertThat(new String(rekeyed, ISO_8859_1).contains(sha256)).as("legacy " + legacy).isEqualTo(!legacy);
        }
    }

    @Test
    void aRefreshIntervalUnderAMinuteStillWaitsForCertProperties(CapturedOutput output) throws Exception {
        // The injected bean is shared with the running server, so its two values are saved here
        // and put back in the finally block.
        String location = certificateConfig.getCertPropertiesLocation();
        long interval = certificateConfig.getCertRefreshIntervalMs();
        certificateConfig.setCertPropertiesLocation(tmp.resolve("absent.properties").toString());
        certificateConfig.setCertRefreshIntervalMs(20000);
        try {
            // runIfModified is expected to keep waiting for the absent file, so it runs on its own
            // thread. After 500 ms that thread is interrupted and join waits for it to end.
            Thread waiting = new Thread(certUpdateRunner::runIfModified);
            waiting.start();
            Thread.sleep(500);
            waiting.interrupt();
            waiting.join();
        } finally {
            certificateConfig.setCertPropertiesLocation(location);
            certificateConfig.setCertRefreshIntervalMs(interval);
        }
        // Splitting with limit -1 keeps a trailing empty part, so two parts mean the message was
        // logged exactly once. With 20000 ms the message reads "Retrying in 20 seconds".
        assertThat(output.getOut().split("Retrying in 20 seconds", -1)).hasSize(2);
    }

    @Test
    void certificateBackupsKeepTheRetentionCount() throws Exception {
        // A fresh CertificateConfig, not the shared bean, holds the retention count of 2. The
        // backup folder lives under the temp folder.
        CertificateConfig config = new CertificateConfig();
        config.setBackupRetentionCount(2);
        MultiApplicationConfig apps = new MultiApplicationConfig();
        apps.setGlobalBackupDirectory(tmp.resolve("backups").toString());
        CertificateBackupManager backups = new CertificateBackupManager("absent.properties", auditLogService, config, apps);
        // Three backups run more than a second apart. Only two .crt files may remain under
        // backups/certificates afterwards.
        for (int i = 0; i < 3; i++) {
            backups.backupCustomerPropsAndCert("kept", pfx.toString());
            Thread.sleep(1100);
        }
        try (var files = Files.list(tmp.resolve("backups/certificates"))) {
            assertThat(files.filter(f -> f.toString().endsWith(".crt")).count()).isEqualTo(2);
        }
    }

    @Test
    void applyOnAPaInstallUpdatesEachFileAndRefusesAMissingOne() throws Exception {
        Path pa = tmp.resolve("pa");
        Path ms = tmp.resolve("ms");
        // Creates only services and dacq here; aap is added later so that the first apply can be
        // refused for that absent file.
        for (String name : new String[] {"services", "dacq"}) {
            write(pa.resolve("lda-properties/" + name + "_application.properties"), "server.port=1\n");
        }
        write(pa.resolve("lda-properties/mqttClientConfig.properties"), "JKS_PASS=old\n");
        write(pa.resolve("DynamicDashboard/config/bip-services.properties"), "server.port=2\n");
        Files.createDirectories(pa.resolve("DynamicDashboard/certificate"));
        copyArtemisAndCacerts(pa);
        write(ms.resolve("etc/sick-bip-is.cfg"), "[CERTIFICATE]\nCERT_PASSWORD=old\n");
        Files.createDirectories(ms.resolve("etc/certificate"));
        Path work = tmp.resolve("pa-work");
        write(work.resolve("config/application.properties"), "server.port=0\n");

        // The install roots go to the child through environment variables. Restart is turned on
        // for the lda-dacq service only.
        try (ChildProgram child = ChildProgram.start(work, Map.of("PA_USER_INSTALL_DIR", pa.toString(),
                "MS_USER_INSTALL_DIR", ms.toString()), "--ssm.app-manager.pa-restart-enabled=true",
                "--ssm.app-manager.pa-service-names=lda-dacq")) {
            ResponseEntity<String> refused = child.api.postForEntity("/api/certificates/apply", form(applyForm(PASSWORD, ALIAS)), String.class);
            assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
            // A wrong keystore password is also refused.
            assertThat(child.api.postForEntity("/api/certificates/apply", form(applyForm("wrong", ALIAS)), String.class)
                    .getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);

            // Adding the aap file completes the tree, so the next apply must succeed; the response
            // body is shown if it fails.
            write(pa.resolve("lda-properties/aap_application.properties"), "server.port=3\n");
            ResponseEntity<String> applied = child.api.postForEntity("/api/certificates/apply", form(applyForm(PASSWORD, ALIAS)), String.class);
            assertThat(applied.getStatusCode()).as(applied.getBody()).isEqualTo(HttpStatus.OK);

            Properties services = load(pa.resolve("lda-properties/services_application.properties"));
            // The services file gets the keystore password in encrypted form, which must decrypt
            // to PASSWORD, together with the alias, and it keeps its own server.port of 1.
            assertThat(new RSADecryptor().rsaDecrypt(services.getProperty("https.server.ssl.key-store-password"), false)).isEqualTo(PASSWORD);
            assertThat(services).containsEntry("https.server.ssl.keyAlias", ALIAS).containsEntry("server.port", "1");
            // The MQTT client config and the dashboard config receive their values in plain form.
            assertThat(load(pa.resolve("lda-properties/mqttClientConfig.properties"))).containsEntry("JKS_PASS", PASSWORD);
            assertThat(load(pa.resolve("DynamicDashboard/config/bip-services.properties"))).containsEntry("server.ssl.key-alias", ALIAS);
            assertThat(pa.resolve("DynamicDashboard/certificate/keystore.p12")).hasSameBinaryContentAs(pfx);
            // The broker passwords are replaced with ENC(...) values, and no "=old" value is left.
            assertThat(read(pa.resolve("apache-artemis/SICK/etc/broker.xml")))
                    .contains("keyStorePassword=ENC(").doesNotContain("=old");
            assertThat(read(ms.resolve("etc/sick-bip-is.cfg"))).doesNotContain("CERT_PASSWORD=old");
            assertThat(ms.resolve("etc/certificate/sick-media-server-dev.pfx")).hasSameBinaryContentAs(pfx);
            // The child's own config is switched to the uploaded keystore, stored at a relative
            // path inside its working folder.
            assertThat(load(work.resolve("config/application.properties"))).containsEntry("server.ssl.key-alias", ALIAS)
                    .containsEntry("server.ssl.key-store", "certificate/keystore.p12");
            assertThat(work.resolve("certificate/keystore.p12")).hasSameBinaryContentAs(pfx);
            // The enabled PA group restarts in the background
            for (int i = 0; i < 50 && !Files.exists(work.resolve("stub-services/lda-dacq")); i++) {
                Thread.sleep(200);
            }
            assertThat(work.resolve("stub-services/lda-dacq")).content().startsWith("active");
            // No cert.properties here: info falls back to the SSM keystore and its settings
            assertThat(child.api.getForObject("/api/certificates/info", Map.class)).containsEntry("status", "Valid")
                    .containsEntry("alias", ALIAS);
        }
    }

    @Test
    void applyOnAnEnterpriseInstallUpdatesEachFileAndRefusesAMissingOne() throws Exception {
        Path ea = tmp.resolve("ea");
        write(ea.resolve("config/application.properties"), "server.port=1\n");
        Files.createDirectories(ea.resolve("certificate"));
        copyArtemisAndCacerts(ea);
        Path work = tmp.resolve("ea-work");
        write(work.resolve("config/application.properties"), "server.port=0\n");

        // Only the EA install variable is set, so the Enterprise path is taken.
        try (ChildProgram child = ChildProgram.start(work, Map.of("ENT_USER_INSTALL_DIR", ea.toString()))) {
            // moquette.conf does not exist yet, so the first apply fails with the Enterprise
            // message.
            ResponseEntity<String> refused = child.api.postForEntity("/api/certificates/apply", form(applyForm(PASSWORD, ALIAS)), String.class);
            assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
            assertThat(refused.getBody()).contains("Enterprise certificate update failed");

            write(ea.resolve("config/moquette.conf"), "port=1883\n");
            ResponseEntity<String> applied = child.api.postForEntity("/api/certificates/apply", form(applyForm(PASSWORD, ALIAS)), String.class);
            assertThat(applied.getStatusCode()).as(applied.getBody()).isEqualTo(HttpStatus.OK);
            // Unlike the PA case, the Enterprise config and moquette.conf hold the plain password,
            // while the broker's trust store password is still written as ENC(...).
            assertThat(load(ea.resolve("config/application.properties"))).containsEntry("server.ssl.key-store-password", PASSWORD)
                    .containsEntry("server.ssl.keyAlias", ALIAS);
            assertThat(load(ea.resolve("config/moquette.conf"))).containsEntry("key_store_password", PASSWORD)
                    .containsEntry("key_manager_password", PASSWORD);
            assertThat(ea.resolve("certificate/keystore.p12")).hasSameBinaryContentAs(pfx);
            assertThat(read(ea.resolve("apache-artemis/SICK/etc/broker.xml"))).contains("trustStorePassword=ENC(");
        }
    }

    @Test
    void scheduledRefreshAppliesAChangedCertPropertiesOnceRestartsAndExits() throws Exception {
        Path pa = tmp.resolve("pa-scheduled");
        for (String name : new String[] {"services", "dacq", "aap"}) {
            write(pa.resolve("lda-properties/" + name + "_application.properties"), "server.port=1\n");
        }
        Files.createDirectories(pa.resolve("DynamicDashboard/certificate"));
        copyArtemisAndCacerts(pa);
        Path work = tmp.resolve("scheduled-work");
        write(work.resolve("config/application.properties"), "server.port=0\n");
        // cert.properties is present in the child's certs folder before it starts, so the first
        // scheduled refresh sees a change to apply.
        write(work.resolve("certs/cert.properties"), "certLocation=" + pfx + "\nLimaKilo=" + PASSWORD + "\nalias=" + ALIAS + "\n");
        String[] args = {"--ssm.cert-manager.certRefreshIntervalMs=1000", "--ssm.app-manager.pa-restart-enabled=true",
                "--ssm.app-manager.pa-service-names=lda-aap"};

        // Refreshes skipped during shutdown only: the scheduled runs still apply the change
        try (ChildProgram child = ChildProgram.start(work, Map.of("PA_USER_INSTALL_DIR", pa.toString()), args[0], args[1],
                args[2], "--ssm.cert-manager.disableDuringShutdown=true")) {
            // exitCode returns null if the child is still running after 60 seconds, which fails
            // this check; exit code 1 is what the scheduled update must end with.
            assertThat(child.exitCode(60)).as("exit code").isEqualTo(1);
        }
        // The marker file, the updated aap properties and an "active" first line for the restarted
        // lda-aap stub show that the update ran before the exit.
        assertThat(work.resolve("cert_state/cert.properties.processed")).exists();
        assertThat(load(pa.resolve("lda-properties/aap_application.properties"))).containsEntry("https.server.ssl.keyAlias", ALIAS);
        assertThat(Files.readAllLines(work.resolve("stub-services/lda-aap")).get(0)).isEqualTo("active");

        // Unchanged since the marker: the next start does not apply it again, nor exit (plain HTTP,
        // although the update switched the program's own settings to the new keystore)
        String[] again = {args[0], args[1], args[2], "--server.ssl.enabled=false"};
        try (ChildProgram child = ChildProgram.start(work, Map.of("PA_USER_INSTALL_DIR", pa.toString()), again)) {
            // A null result means the child was still running after 5 seconds, so this time it did
            // not exit.
            assertThat(child.exitCode(5)).isNull();
            assertThat(child.log()).contains("No changes to certificate properties file");
        }
    }
}
