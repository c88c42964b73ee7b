package com.galrivio.ssm.certmanager;

import com.galrivio.ap.decryptor.rsa.IRSADecryptor;
import com.galrivio.ap.decryptor.rsa.RSADecryptor;
import com.galrivio.ap.encryptor.core.RSAStringEncryptor;
import com.galrivio.ssm.MultiApplicationConfig;
import com.galrivio.ssm.service.IAuditLogService;
import com.galrivio.ssm.util.HostEnvironment;
import com.galrivio.ssm.util.SsmIdentity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.configuration2.INIConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service that pushes a new keystore, its limaKilo and alias into each installed
 * component's config, chosen by the host's SsmIdentity. multiAppConfig and hostEnv are
 * field-injected after construction, so they are null inside the constructor.
 */
@Service
public class CertManager {
	private static final Logger logger = LoggerFactory.getLogger(CertManager.class);
	
	private final CertificateConfig certificateConfig;
	private final IAuditLogService auditLogService;
	
	@Autowired
	private MultiApplicationConfig multiAppConfig;
	
	@Autowired
	private HostEnvironment hostEnv;
	
	@Autowired
	public CertManager(CertificateConfig certificateConfig, IAuditLogService auditLogService) {
		this.certificateConfig = certificateConfig;
		this.auditLogService = auditLogService;
	}

	/**
	 * Read once at class load. IS_WINDOWS selects artemis.cmd and the bundled OpenSSL layout.
	 */
	private static final String OS = System.getProperty("os.name").toLowerCase();
	private static final boolean IS_WINDOWS = OS.contains("win");
	private final IRSADecryptor decryptor = new RSADecryptor();
	private final RSAStringEncryptor encryptor = new RSAStringEncryptor();
	private static final String LDA_PROPERTIES_FOLDER = "lda-properties";
	private static final String ENT_CONFIG_FOLDER = "config";
	private static final String SERVICE_APPLICATION_PROPERTIES = "services_application.properties";
	private static final String DACQ_APPLICATION_PROPERTIES = "dacq_application.properties";
	private static final String AAP_APPLICATION_PROPERTIES = "aap_application.properties";
	private static final String MQTT_CONFIG_PROPERTIES = "mqttClientConfig.properties";
	private static final String INFLUX_DB_PROPERTIES = "influxdb.properties";
	private static final String MS_PROPERTIES = "sick-bip-is.cfg";
	private static final String MS_PROPERTIES_FOLDER_WINDOWS = "Windows x64";
	private static final String MS_PROPERTIES_FOLDER_LINUX = "etc";
	private static final String MS_CERTIFICATE_DIR_WINDOWS =
			MS_PROPERTIES_FOLDER_WINDOWS + File.separator + "certificate";
	private static final String MS_CERTIFICATE_DIR_LINUX =
			MS_PROPERTIES_FOLDER_LINUX + File.separator + "certificate";
	private static final String MS_CERTIFICATE_FILE_NAME = "sick-media-server-dev.pfx";

	/**
	 * Updates certificates using cert properties loaded from external location.
	 * Loads the cert properties from a file.
	 */
	public void updateCerts() throws Exception {
		String user = auditLogService.getCurrentUser();
		Properties props;
		try {
			props = loadCertProperties();
		} catch (IOException | InterruptedException | IllegalStateException e) {
			logger.error("Failed to load cert properties", e);
			auditLogService.writeAuditLog(user, "Certificate update failed: Failed to load cert properties", null);
			throw new Exception("Failed to load cert properties", e);
		}

		// A key missing from the file is passed on as null.
		performCertUpdate(
				props.getProperty("certLocation"),
				props.getProperty("LimaKilo"),
				props.getProperty("alias"));
	}

	/**
	 * Updates certificates using provided parameters (no external cert properties required).
	 * This method allows direct specification of certificate details.
	 *
	 * @param certLocation Path to the certificate file
	 * @param password Password for the certificate keystore
	 * @param alias Certificate alias
	 * @throws Exception if certificate update fails
	 */
	public void updateCerts(String certLocation, String password, String alias) throws Exception {
		performCertUpdate(certLocation, password, alias);
	}

	/**
	 * Performs the core certificate update operation.
	 * This method contains the common logic used by both updateCerts() variants.
	 *
	 * @param certLocation Path to the certificate file
	 * @param limaKilo Password for the certificate keystore
	 * @param alias Certificate alias
	 * @throws Exception if certificate update fails
	 */
	private void performCertUpdate(String certLocation, String limaKilo, String alias) throws Exception {
		String user = auditLogService.getCurrentUser();

		SsmIdentity identity = hostEnv.getIdentity();
		// This check sits outside the try, so a missing identity is audited once, not also by the
		// catch below.
		if (identity == null) {
			logger.error("Neither PA nor MS nor Enterprise installed, throwing exception");
			auditLogService.writeAuditLog(user, "Certificate update failed: Neither PA nor MS nor Enterprise installed, throwing exception", null);
			throw new IllegalStateException("Neither PA nor MS nor Enterprise installed, unable to continue.");
		}

		try {
			// Validate certificate properties
			try {
				// Runs before the backup so nothing is copied or rewritten for rejected input.
				CertificateValidator.validate(certLocation, limaKilo, alias);
				logger.info("Certificate properties validated successfully");
			} catch (Exception e) {
				logger.error("Certificate validation failed", e);
				auditLogService.writeAuditLog(user, "Certificate update failed: Certificate validation failed", null);
				throw new Exception("Certificate validation failed", e);
			}

			// Backup customer properties + cert
			try {
				// The backup runs before any installation file is touched. A backup failure stops
				// the whole update.
				new CertificateBackupManager(certificateConfig.getCertPropertiesLocation(), auditLogService,
						certificateConfig, multiAppConfig).backupCustomerPropsAndCert(alias, certLocation);
			} catch (Exception e) {
				logger.error("Certificate backup failed", e);
				auditLogService.writeAuditLog(user, "Certificate update failed: Certificate backup failed", null);
				throw new Exception("Certificate backup failed", e);
			}

			// Both encodings are computed for every identity. encryptedData goes only to the PA
			// service properties and encryptedDataMS only to the MS config. MQTT, InfluxDB,
			// dashboard, broker, enterprise and SSM files get limaKilo as given.
			String encryptedData = encryptData(limaKilo);
			String encryptedDataMS = encryptDataMS(limaKilo);
			logger.info("Starting certificate update for {} installation", identity.getLabel());

			// Every identity, including one matched by default, falls through to the SSM deploy
			// below.
			switch (identity) {
				case EA_SSM -> updateEnterprise(certLocation, limaKilo, alias, encryptedData);
				case PA_SSM -> {
					try {
						// Update PA properties
						updateApplicationProperties(encryptedData, alias);
						// throwOnFailure false: a missing or unwritable MQTT or InfluxDB file is
						// only logged.
						updateMqttProperties(limaKilo, alias, false);
						updateInfluxDbProperties(limaKilo, false);
						
						// Check if MS cert update is enabled in properties
						if (certificateConfig.isUpdateMsCert()) {
							String msPath = getMsInstallPath();
							// getMsInstallPath returns "" instead of null when MS is absent.
							if (!msPath.isEmpty()) {
								updateMediaServer(encryptedDataMS, certLocation);
							} else {
								logger.info("No Media Server installed, skipping MS update");
							}
						}
						copyCertificateToAnalyticsAndDashboard(certLocation);
						updateDashboardProperties(limaKilo, alias, false);
						// extractCertificates never propagates errors.
						extractCertificates(certLocation, limaKilo);
						updateBrokerXmlPasswords(limaKilo, false);
						// throwOnFailure true: any trust-store error becomes a RuntimeException
						// that aborts the rest of the PA branch.
						updateJavaTrustStore(certLocation, limaKilo, true);
					} catch (Exception e) {
						logger.error("An error occurred during PA certificate updates", e);
						throw new Exception("An error occurred during PA certificate updates", e);
					}
				}
				case MS_SSM -> {
					try {
						updateMediaServer(encryptedDataMS, certLocation);
					} catch (Exception e) {
						logger.error("Error updating MS standalone configuration", e);
						throw new Exception("Error updating MS standalone configuration", e);
					}
				}
				default -> {
				}
			}
			
			// Deploy certificate to SSM
			deployCertificateToSSM(certLocation, limaKilo, alias);
			
			auditLogService.writeAuditLog(user, "Certificate update completed successfully", null);
		} catch (Exception e) {
			// Log top-level failure to the audit log
			String failureDetails = String.format("Certificate update failed: %s (certLocation: %s, alias: %s)",
					e.getMessage(),
					certLocation != null ? certLocation : "unknown",
					alias != null ? alias : "unknown");
			auditLogService.writeAuditLog(user, failureDetails, null);
			throw e;
		}
	}

	// ================= ENTERPRISE UPDATE ====================
	private void updateEnterprise(String certLocation, String limaKilo, String alias, String encryptedData) throws Exception {
		String user = auditLogService.getCurrentUser();
		try {
			logger.info("Starting enterprise-specific certificate update steps...");
			copyCertificateToEnterprisePath(certLocation, true);
			updateEnterpriseApplicationProperties(limaKilo, alias, true);
			updateMqttProperties(limaKilo, alias, false);
			updateInfluxDbProperties(limaKilo, false);
			updateBrokerXmlPasswords(limaKilo, true);
			updateJavaTrustStore(certLocation, limaKilo, true);
			updateMoquetteConf(limaKilo, true);
			logger.info("Enterprise installation certificate updates completed.");
			auditLogService.writeAuditLog(user, "Enterprise certificate updates completed successfully", null);
		} catch (Exception e) {
			logger.error("An error occurred during enterprise certificate updates", e);
			auditLogService.writeAuditLog(user, "Enterprise certificate update failed: " + e.getMessage(), null);
			throw new Exception("Enterprise certificate update failed", e);
		}
	}

	/**
	 * The MS config is rewritten before the certificate is copied. copyCertificateToMSDirectory
	 * logs and returns if the source is missing, leaving the new password in place.
	 */
	private void updateMediaServer(String encryptedDataMS, String certLocation) throws IOException, ConfigurationException {
		logger.info("MS cert update is enabled. Proceeding with Media Server property and certificate update.");
		updateMSPropertiesApacheCommons(encryptedDataMS);
		copyCertificateToMSDirectory(certLocation);
		logger.info("Media Server update completed successfully (restart handled separately if needed).");
	}

	/**
	 * Files are written one after another with throwOnFailure true. A failure on a later file
	 * leaves the earlier ones already updated.
	 */
	private void updateApplicationProperties(String encryptedData, String alias) throws Exception {
		updateProperties(SERVICE_APPLICATION_PROPERTIES, encryptedData, alias, true);
		updateProperties(DACQ_APPLICATION_PROPERTIES, encryptedData, alias, true);
		updateProperties(AAP_APPLICATION_PROPERTIES, encryptedData, alias, true);
	}

	private void updateMqttProperties(String limaKilo, String alias, boolean throwOnFailure) throws Exception {
		updateProperties(MQTT_CONFIG_PROPERTIES, limaKilo, alias, throwOnFailure);
	}

	/**
	 * Both extractions run with throwOnFailure false and catch everything themselves. This catch
	 * only logs what escapes them.
	 */
	private void extractCertificates(String certPath, String limaKilo) {
		try {
			extractInfluxDBCerts(certPath, limaKilo, false);
			extractNodeRedCerts(certPath, limaKilo, false);
		} catch (Exception e) {
			logger.error("certificate extraction for " + certPath + " failed");
		}
	}


	private void updateJavaTrustStore(String certPath, String password, boolean throwOnFailure) {
		try {
			KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
			try (InputStream certInputStream = new FileInputStream(certPath)) {
				pkcs12.load(certInputStream, password.toCharArray());
			}
			Enumeration<String> aliases = pkcs12.aliases();
			String installDir = hostEnv.getPaOrEntInstallDirectory();
			if (installDir == null || installDir.isBlank()) {
				throw new IllegalStateException("Neither PA_USER_INSTALL_DIR nor ENT_USER_INSTALL_DIR is set, cacerts won't be updated.");
			}
			String caCertsPath = installDir + File.separator + "jre" + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";
			File truststoreFile = new File(caCertsPath);
			if (!truststoreFile.exists()) {
				throw new FileNotFoundException("Java cacerts file not found at: " + caCertsPath);
			}
			KeyStore cacerts = KeyStore.getInstance("JKS");
			try (InputStream is = new FileInputStream(truststoreFile)) {
				cacerts.load(is, "changeit".toCharArray());
			}
			boolean updated = false;
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				Certificate[] chain = pkcs12.getCertificateChain(alias);
				if (chain != null && chain.length >= 2) {
					// Index 0 is the entry's own certificate and is never imported. Only issuers
					// from index 1 up go into cacerts, so a chain of length 1 adds nothing.
					for (int i = 1; i < chain.length; i++) {
						X509Certificate cert = (X509Certificate) chain[i];
						// The alias comes from the subject name's String.hashCode, so a negative
						// hash gives a form such as "imported--12345". Certificates whose subject
						// names map to the same alias share one entry, and a different certificate
						// replaces the stored one.
						String certAlias = "imported-" + cert.getSubjectX500Principal().getName().hashCode();
						logger.info("Certificate Subject: {}", cert.getSubjectX500Principal());
						logger.info("Certificate Issuer: {}", cert.getIssuerX500Principal());
						Certificate existingCert = cacerts.getCertificate(certAlias);
						if (existingCert != null) {
							// An alias is skipped only when the stored certificate has the same
							// SHA-256 fingerprint. Otherwise the entry is overwritten.
							MessageDigest md = MessageDigest.getInstance("SHA-256");
							byte[] certFingerprint = md.digest(cert.getEncoded());
							byte[] existingCertFingerprint = md.digest(existingCert.getEncoded());
							if (Arrays.equals(certFingerprint, existingCertFingerprint)) {
								logger.info("Skipped: Certificate already exists with the same fingerprint.");
								continue;
							}
						}
						logger.info("Adding certificate to truststore:");
						logger.info("  Subject: {}", cert.getSubjectX500Principal());
						logger.info("  Issuer : {}", cert.getIssuerX500Principal());
						cacerts.setCertificateEntry(certAlias, cert);
						updated = true;
					}
				}
			}
			// cacerts is rewritten only when at least one entry changed. It is stored with the
			// same literal password it was loaded with, and the two must match.
			if (updated) {
				try (OutputStream os = new FileOutputStream(truststoreFile)) {
					cacerts.store(os, "changeit".toCharArray());
				}
				logger.info("Root and intermediate certificates successfully added to cacerts.");
			} else {
				logger.info("No intermediate or root certificates found to import.");
			}
		} catch (Exception e) {
			// Any error is rethrown as a RuntimeException when throwOnFailure is set, otherwise
			// only logged.
			if (throwOnFailure) {
				throw new RuntimeException("Failed to update Java trust store", e);
			} else {
				logger.error("Failed to update Java trust store: {}", e.getMessage(), e);
			}
		}
	}

	/**
	 * Updates properties for PA installations (lda-properties folder) or enterprise installations (config folder).
	 */
	public void updateProperties(String fileName, String inputData, String alias, boolean throwOnFailure) throws Exception {
		String installRoot;
		String propertiesFolder;
		if (hostEnv.isPaInstalled()) {
			installRoot = hostEnv.getPaInstallDirectory();
			propertiesFolder = LDA_PROPERTIES_FOLDER;
		} else if (hostEnv.isEntInstalled()) {
			installRoot = hostEnv.getEntInstallDirectory();
			propertiesFolder = ENT_CONFIG_FOLDER;
		} else {
			String msg = "Neither PA_USER_INSTALL_DIR nor ENT_USER_INSTALL_DIR is set.";
			if (throwOnFailure) {
				throw new IllegalStateException(msg);
			} else {
				logger.warn(msg);
				return;
			}
		}

		Path filePath = Paths.get(installRoot, propertiesFolder, fileName);
		File file = filePath.toFile();
		logger.info("Looking for properties file at: {}", file.getAbsolutePath());

		try {
			// Thrown inside the try so the catch below applies throwOnFailure to a missing file as
			// well.
			if (!file.exists()) {
				throw new FileNotFoundException("File not found: " + file.getAbsolutePath());
			}

			String keyPasswordProp = isServiceFile(fileName) ? "https.server.ssl.key-store-password" : "JKS_PASS";
			String keyAliasProp = isServiceFile(fileName) ? "https.server.ssl.keyAlias" : "JKS_ALIAS";

			PropertiesConfiguration config = loadConfiguration(file);
			config.setProperty(keyPasswordProp, inputData);
			config.setProperty(keyAliasProp, alias);
			saveConfiguration(config, file);
			logger.info("Updated properties file: {}", fileName);
		} catch (Exception e) {
			logger.warn("Could not update properties file '{}': {}", fileName, e.getMessage(), e);
			if (throwOnFailure) {
				throw e;
			} else {
				logger.warn("Skipping update due to non-critical failure: {}", fileName);
			}
		}
	}

	/**
	 * Updates enterprise application.properties with new SSL key password and alias.
	 * @param newPassword The new SSL key password
	 * @param newAlias The new SSL key alias
	 */
	private void updateEnterpriseApplicationProperties(String newPassword, String newAlias, boolean throwOnFailure) throws IOException {
		String entInstallDir = hostEnv.getEntInstallDirectory();
		if (entInstallDir == null) {
			String msg = "Environment variable ENT_USER_INSTALL_DIR is not set or blank.";
			if (throwOnFailure) {
				throw new IllegalStateException(msg);
			} else {
				logger.warn(msg);
				return;
			}
		}

		Path appPropsPath = Paths.get(entInstallDir, ENT_CONFIG_FOLDER, "application.properties");
		File appPropsFile = appPropsPath.toFile();

		Properties props = new Properties();
		try (FileInputStream fis = new FileInputStream(appPropsFile)) {
			props.load(fis);
		} catch (IOException e) {
			logger.warn("Failed to load properties file '{}': {}", appPropsFile.getAbsolutePath(), e.getMessage(), e);
			if (throwOnFailure) {
				throw e;
			} else {
				return;
			}
		}

		props.setProperty("server.ssl.key-store-password", newPassword);
		props.setProperty("server.ssl.keyAlias", newAlias);

		try (FileOutputStream fos = new FileOutputStream(appPropsFile)) {
			props.store(fos, "Updated by certificate manager");
		} catch (IOException e) {
			logger.warn("Failed to write to properties file '{}': {}", appPropsFile.getAbsolutePath(), e.getMessage(), e);
			if (throwOnFailure) {
				throw e;
			}
		}
		logger.info("Updated SSL key password and alias in enterprise application.properties");
	}

	/**
	 * Updates moquette.conf with new key store password and key manager password for enterprise installs.
	 * @param password The new password to set
	 */
	private void updateMoquetteConf(String password, boolean throwOnFailure) throws IOException {
		String entInstallDir = hostEnv.getEntInstallDirectory();
		if (entInstallDir == null) {
			String msg = "ENT_USER_INSTALL_DIR is not set, unable to locate moquette.conf.";
			if (throwOnFailure) {
				throw new IllegalStateException(msg);
			} else {
				logger.warn(msg);
				return;
			}
		}
		String moquetteConfFilePath = entInstallDir + File.separator + ENT_CONFIG_FOLDER + File.separator + "moquette.conf";
		File moquetteConfFile = new File(moquetteConfFilePath);
		Properties moquetteProps = new Properties();
		try (FileInputStream fis = new FileInputStream(moquetteConfFile)) {
			moquetteProps.load(fis);
		} catch (IOException e) {
			logger.warn("Failed to load moquette.conf: {}", e.getMessage(), e);
			if (throwOnFailure) {
				throw e;
			} else {
				// Log only, do not stop
				return;
			}
		}
		// The key store and key manager passwords are both set to the same value.
		moquetteProps.setProperty("key_store_password", password);
		moquetteProps.setProperty("key_manager_password", password);
		try (FileOutputStream fos = new FileOutputStream(moquetteConfFile)) {
			moquetteProps.store(fos, "Updated by certificate manager");
		} catch (IOException e) {
			logger.warn("Failed to save moquette.conf: {}", e.getMessage(), e);
			if (throwOnFailure) {
				throw e;
			} else {
				// Log only, do not stop
				return;
			}
		}
		logger.info("Updated key_store_password and key_manager_password in moquette.conf");
	}

	private boolean isServiceFile(String fileName) {
		return fileName.equals(SERVICE_APPLICATION_PROPERTIES) || fileName.equals(DACQ_APPLICATION_PROPERTIES) || fileName.equals(AAP_APPLICATION_PROPERTIES);
	}

	/**
	 * Each call builds a fresh configuration read from the file's current contents.
	 */
	private PropertiesConfiguration loadConfiguration(File file) throws ConfigurationException {
		Parameters params = new Parameters();
		FileBasedConfigurationBuilder<PropertiesConfiguration> builder =
				new FileBasedConfigurationBuilder<>(PropertiesConfiguration.class)
						.configure(params.fileBased().setFile(file));
		return builder.getConfiguration();
	}

	private void saveConfiguration(PropertiesConfiguration config, File file) throws ConfigurationException {
		FileHandler handler = new FileHandler(config);
		handler.save(file);
	}

	/**
	 * Updates InfluxDB properties for PA installations (lda-properties folder) or enterprise installations (config folder).
	 */
	public void updateInfluxDbProperties(String newPassword, boolean throwOnFailure) {
		String installRoot;
		String propertiesFolder;

		if (hostEnv.isPaInstalled()) {
			installRoot = hostEnv.getPaInstallDirectory();
			propertiesFolder = LDA_PROPERTIES_FOLDER;
		} else if (hostEnv.isEntInstalled()) {
			installRoot = hostEnv.getEntInstallDirectory();
			propertiesFolder = ENT_CONFIG_FOLDER;
		} else {
			String msg = "Neither PA_USER_INSTALL_DIR nor ENT_USER_INSTALL_DIR is set.";
			if (throwOnFailure) {
				throw new IllegalStateException(msg);
			} else {
				logger.warn(msg);
				return;
			}
		}

		Path filePath = Paths.get(installRoot, propertiesFolder, INFLUX_DB_PROPERTIES);
		File file = filePath.toFile();
		logger.info("Looking for InfluxDB properties file at: {}", file.getAbsolutePath());

		try {
			if (!file.exists()) {
				throw new FileNotFoundException("File not found: " + file.getAbsolutePath());
			}

			String targetKey = "influxdb.keystore.pass";

			PropertiesConfiguration config = loadConfiguration(file);
			config.setProperty(targetKey, newPassword);
			saveConfiguration(config, file);

			logger.info("Updated InfluxDB keystore password in: {}", INFLUX_DB_PROPERTIES);
		} catch (Exception e) {
			logger.error("Failed to update InfluxDB properties: {}", e.getMessage(), e);
			if (throwOnFailure) {
				throw new RuntimeException("Failed to update InfluxDB properties", e);
			} // else: just log
		}
	}

	/**
	 * Updates Media Server properties in the sick-bip-is.cfg file using Apache Commons Configuration.
	 * Keeps all sections and properties intact except for CERT_PASSWORD.
	 *
	 * @param newPassword The new certificate password to set
	 * @throws IOException if the configuration file cannot be found or accessed
	 * @throws ConfigurationException if configuration cannot be loaded or saved
	 * @throws IllegalStateException if the MS installation path is not found or CERT_PASSWORD is missing
	 */
	public void updateMSPropertiesApacheCommons(String newPassword) throws IOException, ConfigurationException {
		String msUserInstallDir = getMsInstallPath();

        if (msUserInstallDir.isEmpty()) {
            throw new IllegalStateException("No install path found: MS_USER_INSTALL_DIR is not set.");
        }

        String msPropertiesFolder = IS_WINDOWS ? MS_PROPERTIES_FOLDER_WINDOWS : MS_PROPERTIES_FOLDER_LINUX;
        File msProperties = new File(msUserInstallDir + File.separator + msPropertiesFolder + File.separator + MS_PROPERTIES);

        if (!msProperties.exists()) {
            throw new FileNotFoundException("File not found: " + msProperties.getAbsolutePath());
        }

		INIConfiguration config = new INIConfiguration();
		FileHandler handler = new FileHandler(config);
		handler.load(msProperties);

		String section = "CERTIFICATE";
		if (!config.getSection(section).containsKey("CERT_PASSWORD")) {
			throw new IllegalStateException("CERT_PASSWORD key not found in section [" + section + "]; no changes made.");
		}

		// INIConfiguration addresses a key inside a section as "section.key".
		config.setProperty(section + ".CERT_PASSWORD", newPassword);
		handler.save(msProperties);
		logger.info("Updated CERT_PASSWORD in section [{}] in MS config (INIConfiguration): {}",
			section, MS_PROPERTIES);
	}

	/**
	 * Copies the certificate file to the appropriate enterprise certificate directory.
	 *
	 * @param certFilePath The source certificate file path
	 * @param throwOnFailure If true, throw exceptions on error; otherwise, log warnings
	 * @throws IOException if the certificate file cannot be found or copied
	 * @throws IllegalStateException if environment variables are not set and throwOnFailure is true
	 */
	private void copyCertificateToEnterprisePath(String certFilePath, boolean throwOnFailure) throws IOException {
		File source = new File(certFilePath.trim());
		if (!source.exists()) {
			String msg = "Certificate file not found: " + source.getAbsolutePath();
			if (throwOnFailure) {
				throw new FileNotFoundException(msg);
			} else {
				logger.warn(msg);
				return;
			}
		}

		String entInstallDir = hostEnv.getEntInstallDirectory();
		if (entInstallDir == null) {
			String msg = "Environment variable ENT_USER_INSTALL_DIR is not set or blank.";
			if (throwOnFailure) {
				throw new IllegalStateException(msg);
			} else {
				logger.warn(msg);
				return;
			}
		}

		// Files.copy does not create directories, so a missing certificate directory fails here.
		Path targetDirPath = Paths.get(entInstallDir, "certificate");
		File targetDir = targetDirPath.toFile();
		try {
			copyCertificateToTargetDir(source, targetDir, "keystore.p12");
			logger.info("Copied certificate from '{}' to '{}'", source.getAbsolutePath(), new File(targetDir, "keystore.p12"));
		} catch (IOException e) {
			String msg = "Failed to copy certificate to enterprise path: " + targetDir;
			if (throwOnFailure) {
				throw new IOException(msg, e);
			} else {
				logger.warn(msg, e);
				// Log only, do not stop
			}
		}
	}

	/**
	 * Both target directories must already exist. A failure on the second copy leaves the first
	 * one done.
	 */
	public void copyCertificateToAnalyticsAndDashboard(String certFilePath) throws IOException {
		File source = new File(certFilePath.trim());
		if (!source.exists()) {
			throw new FileNotFoundException("Certificate file not found: " + source.getAbsolutePath());
		}
		// Copy to lda-properties
		File targetDir = new File(getInstallPath(), LDA_PROPERTIES_FOLDER);
		copyCertificateToTargetDir(source, targetDir, "keystore.p12");
		// Copy to DynamicDashboard/certificate/
		File dashboardCertDir = new File(getInstallPath(), "DynamicDashboard" + File.separator + "certificate");
		copyCertificateToTargetDir(source, dashboardCertDir, "keystore.p12");
	}

	/**
	 * Deploys certificate to SSM.
	 * This method handles the complete SSM deployment workflow.
	 * Errors are logged but do not stop the certificate update process.
	 *
	 * @param certLocation Path to the source certificate file
	 * @param limaKilo Certificate password
	 * @param alias Certificate alias
	 */
	private void deployCertificateToSSM(String certLocation, String limaKilo, String alias) {
		// The three values come straight from the caller or the cert properties file, so any of
		// them may be null. The deploy step is then skipped without an audit entry.
		if (certLocation == null || limaKilo == null || alias == null) {
			logger.warn("Cannot deploy certificate to SSM: certLocation, password, or alias is null");
			return;
		}

		// Relative File paths resolve against user.dir, so this is the same file that
		// updateSSMApplicationProperties edits through "config/application.properties".
		File propsFile = new File(System.getProperty("user.dir") + File.separator + "config" + File.separator + "application.properties");
		File propsBackup = null;

		try {
			logger.info("Deploying certificate to SSM...");

			// Backup application.properties before making changes — keystore.p12 hasn't been replaced yet,
			// so if anything fails here the original file is untouched.
			if (propsFile.exists()) {
				// No backup exists when application.properties is missing. In that case
				// updateSSMApplicationProperties throws and the outer catch handles it.
				propsBackup = new File(propsFile.getParent(), "application.properties.cert-deploy-backup");
				Files.copy(propsFile.toPath(), propsBackup.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}

			// Update SSM application properties with new certificate details
			updateSSMApplicationProperties(limaKilo, alias, true);

			// Copy certificate file into SSM's certificate directory.
			// If this fails, roll back app.properties so it doesn't reference
			// the old (still-in-place) keystore inconsistently.
			try {
				copyCertificateToSSMDirectory(certLocation);
			} catch (Exception copyEx) {
				logger.error("Failed to copy new keystore to SSM directory, rolling back application.properties: {}", copyEx.getMessage(), copyEx);
				if (propsBackup != null && propsBackup.exists()) {
					try {
						Files.copy(propsBackup.toPath(), propsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
						logger.info("Rolled back application.properties to pre-update state");
					} catch (IOException restoreEx) {
						logger.error("CRITICAL: Failed to restore application.properties backup after keystore copy failure: {}", restoreEx.getMessage(), restoreEx);
					}
				}
				// Rethrown so the outer catch writes the audit entry. The method itself never
				// throws, so a failed SSM deploy does not fail the overall update.
				throw copyEx;
			}

			logger.info("SSM certificate deployment completed");
		} catch (Exception e) {
			logger.error("Failed to deploy certificate to SSM (SSM will continue using existing cert): {}", e.getMessage(), e);
			auditLogService.writeAuditLog(
					auditLogService.getCurrentUser(),
					"Certificate update: SSM certificate deployment failed - " + e.getMessage(),
					null);
		} finally {
			// Remove the backup in both success and failure paths.
			if (propsBackup != null && propsBackup.exists()) {
				// The backup is deleted on every path, including after a successful rollback.
				try { Files.deleteIfExists(propsBackup.toPath()); } catch (IOException ignored) { /* best-effort cleanup */ }
			}
		}
	}

	/**
	 * Copies the certificate file to SSM's certificate directory.
	 * Uses the default SSM certificate directory: {user.dir}/certificate/
	 * 
	 * @param certFilePath The source certificate file path
	 * @throws IOException if the certificate file cannot be found or copied
	 */
	public void copyCertificateToSSMDirectory(String certFilePath) throws IOException {
		File source = new File(certFilePath.trim());
		if (!source.exists()) {
			throw new FileNotFoundException("Certificate file not found: " + source.getAbsolutePath());
		}
		
		// Resolved against the working directory, matching the relative "certificate/keystore.p12"
		// written into application.properties.
		File ssmCertDir = new File("certificate");
		
		// Create certificate directory if it doesn't exist
		if (!ssmCertDir.exists()) {
			ssmCertDir.mkdirs();
		}
		
		copyCertificateToTargetDir(source, ssmCertDir, "keystore.p12");
	}

	// Copies the certificate to the MS certificate directory
	public void copyCertificateToMSDirectory(String certFilePath) throws IOException {
		logger.info("Copying certificate for MS");
		File source = new File(certFilePath.trim());
		if (!source.exists()) {
			logger.error("Certificate file not found: {}", source.getAbsolutePath());
			return;
		}
		File mediaServerInstallRoot = new File(getMsInstallPath());
		File targetDir;
		if (IS_WINDOWS) {
			targetDir = new File(mediaServerInstallRoot, MS_CERTIFICATE_DIR_WINDOWS);
		} else {
			targetDir = new File(mediaServerInstallRoot, MS_CERTIFICATE_DIR_LINUX);
		}
		logger.info("Resolved target directory for MS certificate: {}", targetDir.getAbsolutePath());
		copyCertificateToTargetDir(source, targetDir, MS_CERTIFICATE_FILE_NAME);
	}

	/**
	 * Overwrites any existing file, then sets its modification time. If setting the time fails,
	 * the copy is already in place when the IOException is thrown. The target directory must
	 * already exist.
	 */
	private void copyCertificateToTargetDir(File source, File targetDir, String targetFileName) throws IOException {
		File target = new File(targetDir, targetFileName);
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);		
		boolean success = target.setLastModified(System.currentTimeMillis());
		if (!success) {
			throw new IOException("Failed to update last modified timestamp for file: " + target.getAbsolutePath());
		}
		logger.info("Copied certificate to: {}", target.getAbsolutePath());
	}

	/**
	 * Updates the Dashboard bip-services.properties file with new password and alias.
	 * @param limaKilo The new certificate password
	 * @param alias The new certificate alias
	 * @throws IOException if the properties file cannot be found or updated
	 * @throws ConfigurationException if the configuration cannot be loaded or saved
	 */
	public void updateDashboardProperties(String limaKilo, String alias, boolean throwOnFailure) throws IOException, ConfigurationException {
		File file = new File(getInstallPath() + File.separator + "DynamicDashboard" + File.separator + "config" + File.separator + "bip-services.properties");
		logger.info("Looking for: {}", file.getAbsolutePath());
		try {
			if (!file.exists()) {
				throw new IOException("File not found: " + file.getAbsolutePath());
			}
			PropertiesConfiguration config = loadConfiguration(file);
			// The key-store and key passwords get the same value. The REST client key-store
			// password follows it too.
			config.setProperty("server.ssl.key-store-password", limaKilo);
			config.setProperty("server.ssl.key-password", limaKilo);
			config.setProperty("server.ssl.key-alias", alias);
			config.setProperty("rest.client.ssl.key-store-password", limaKilo);
			saveConfiguration(config, file);
			logger.info("Updated Dashboard bip-services.properties");
		} catch (Exception e) {
			logger.error("Failed to update Dashboard properties: {}", e.getMessage(), e);
			if (throwOnFailure) {
				throw new RuntimeException("Failed to update Dashboard properties", e);
			} // else: just log
		}
	}

	/**
	 * Updates SSM application.properties with new certificate details.
	 * @param limaKilo The new certificate password
	 * @param alias The new certificate alias
	 * @throws IOException if the properties file cannot be found or updated
	 * @throws ConfigurationException if the configuration cannot be loaded or saved
	 */
	public void updateSSMApplicationProperties(String limaKilo, String alias, boolean throwOnFailure) throws IOException, ConfigurationException {
		File file = new File("config" + File.separator + "application.properties");
		logger.info("Looking for: {}", file.getAbsolutePath());
		
		try {
			if (!file.exists()) {
				throw new IOException("File not found: " + file.getAbsolutePath());
			}
			
			PropertiesConfiguration config = loadConfiguration(file);
			// Always update the password and key
			config.setProperty("server.ssl.key-store-password", limaKilo);
			config.setProperty("server.ssl.key-password", limaKilo);
			config.setProperty("server.ssl.key-alias", alias);
			// Update path to certificate/keystore.p12
			config.setProperty("server.ssl.key-store", "certificate/keystore.p12");
			saveConfiguration(config, file);
			logger.info("Updated SSM application.properties");
		} catch (Exception e) {
			logger.error("Failed to update SSM application properties: {}", e.getMessage(), e);
			if (throwOnFailure) {
				throw new RuntimeException("Failed to update SSM application properties", e);
			} // else: just log
		}
	}

	private void updateBrokerXmlPasswords(String newPassword, boolean throwOnFailure) throws IOException {
		String installRoot = getInstallPath();
		File brokerXml = new File(installRoot + File.separator + "apache-artemis" + File.separator + "SICK" + File.separator + "etc" + File.separator + "broker.xml");
		if (!brokerXml.exists()) {
			String msg = "broker.xml not found at: " + brokerXml.getAbsolutePath();
			if (throwOnFailure) {
				throw new FileNotFoundException(msg);
			} else {
				logger.warn(msg);
				return;
			}
		}

		try {
			String maskedPassword = maskPasswordWithArtemis(installRoot, newPassword, throwOnFailure);
			String encryptedPassword = "ENC(" + maskedPassword + ")";
			logger.info("Password masked successfully using Artemis mask command.  ");

			// The whole file is buffered before the writer opens it, because FileWriter truncates
			// the file as soon as it opens. Line endings are rewritten as System.lineSeparator().
			try (BufferedReader reader = new BufferedReader(new FileReader(brokerXml))) {
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					// Each pattern replaces everything after the key up to the next ';' (or to the
					// line's end), on every line. Keystore and truststore both get the same
					// ENC(...) value. isValidMaskedPassword admits only Base64 or hex characters,
					// so the replacement text never holds a '$' or a backslash that replaceAll
					// would treat specially.
					line = line.replaceAll("keyStorePassword=[^;]*", "keyStorePassword=" + encryptedPassword);
					line = line.replaceAll("trustStorePassword=[^;]*", "trustStorePassword=" + encryptedPassword);
					sb.append(line).append(System.lineSeparator());
				}

				try (BufferedWriter writer = new BufferedWriter(new FileWriter(brokerXml))) {
					writer.write(sb.toString());
				}
			}
			logger.info("Updated Artemis broker.xml with encrypted keystore/truststore password.");
		} catch (IOException e) {
			if (throwOnFailure) {
				throw new IOException("Error updating Artemis broker.xml: " + e.getMessage(), e);
			} else {
				logger.error("Failed to update broker.xml: {}", e.getMessage(), e);
				// Log only, do not stop
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag before converting or logging, so callers up the stack
			// can still see it.
			Thread.currentThread().interrupt();
			if (throwOnFailure) {
				throw new IOException("Artemis mask command was interrupted: " + e.getMessage(), e);
			} else {
				logger.error("Artemis mask command interrupted: {}", e.getMessage(), e);
				// Log only, do not stop
			}
		}
	}

	private String maskPasswordWithArtemis(String installRoot, String password, boolean throwOnFailure) throws IOException, InterruptedException {
		String artemisCmd;
		if (IS_WINDOWS) {
			artemisCmd = installRoot + File.separator + "apache-artemis" + File.separator + "SICK" + File.separator + "bin" + File.separator + "artemis.cmd";
		} else {
			artemisCmd = installRoot + File.separator + "apache-artemis" + File.separator + "SICK" + File.separator + "bin" + File.separator + "artemis";
		}

		File artemisCmdFile = new File(artemisCmd);
		if (!artemisCmdFile.exists()) {
			String msg = "Artemis command not found at: " + artemisCmdFile.getAbsolutePath();
			if (throwOnFailure) {
				throw new FileNotFoundException(msg);
			} else {
				logger.error(msg);
				// Even for non-critical, this is a hard failure for masking, so throw
				throw new FileNotFoundException(msg);
			}
		}

		logger.info("Masking password using Artemis command: {}", artemisCmd);
		ProcessBuilder pb = new ProcessBuilder(artemisCmd, "mask", password);
		// Merging stderr into stdout leaves one stream to drain, which keeps the child from
		// blocking on a full pipe. It also lets the parser and error check see both streams.
		pb.redirectErrorStream(true); // Merge stderr into stdout for simplicity

		Process process = pb.start();
		// The 30 seconds count from the start: a command that never closes its output is ended
		// then, which also ends the read below
		AtomicBoolean timedOut = new AtomicBoolean();
		CompletableFuture.delayedExecutor(30, TimeUnit.SECONDS).execute(() -> {
			if (process.isAlive()) {
				timedOut.set(true);
				process.destroyForcibly();
			}
		});

		// Collect and log all output in real-time for debugging
		StringBuilder output = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				logger.debug("[Artemis mask] {}", line); // real-time logging
				output.append(line).append(System.lineSeparator());
			}
		}

		// Wait for the process to complete (with a 30 second timeout)
		boolean finished = process.waitFor(30, TimeUnit.SECONDS) && !timedOut.get();
		if (!finished) {
			process.destroyForcibly();
			String msg = "Artemis mask command timed out after 30 seconds (possible broken Java installation). Output so far: " + output;
			logger.error(msg);
			throw new IOException(msg);
		}

		int exitCode = process.exitValue();
		String fullOutput = output.toString();

		// Check exit code first - if it's not 0, the command failed
		if (exitCode != 0) {
			String msg = "Artemis mask command failed with exit code: " + exitCode + ", output: " + fullOutput;
			logger.error(msg);
			throw new IOException(msg);
		}

		// Try to parse the masked password from the output
		String maskedPassword = parseArtemisMaskedPassword(fullOutput);
		if (maskedPassword != null && !maskedPassword.isEmpty()) {
			// A valid result is used even if the output also contains error indicators
			if (containsErrorIndicators(fullOutput)) {
				logger.warn("Artemis mask command succeeded but output contained warnings: {}", fullOutput);
			}
			return maskedPassword;
		}

		// No masked password found - check if output indicates JVM/configuration errors
		if (containsErrorIndicators(fullOutput)) {
			String msg = "Artemis mask command failed (no valid result found, output contains errors): " + fullOutput;
			logger.error(msg);
			throw new IOException(msg);
		}

		// No masked password and no obvious errors - this is unexpected
		String msg = "Failed to parse masked password from Artemis output: " + fullOutput;
		logger.error(msg);
		throw new IOException(msg);
	}

	/**
	 * The first line starting with "result:", matched case-insensitively, decides the outcome. If
	 * its value is rejected, null is returned and the last-line fallback is not tried. For
	 * example, "Result: 3f9a0c12" yields "3f9a0c12".
	 */
	private String parseArtemisMaskedPassword(String output) {
		for (String line : output.split("\\R")) {
			String trimmed = line.trim();
			if (trimmed.toLowerCase().startsWith("result:")) {
				String value = trimmed.substring("result:".length()).trim();
				if (isValidMaskedPassword(value)) {
					return value;
				}
				logger.warn("Found 'result:' line but value does not look like a valid masked password (expected Base64 or hex hash): {}", value);
				return null;
			}
		}

		// The fallback scans from the bottom and takes the last non-empty line that passes
		// isValidMaskedPassword.
		String[] lines = output.split("\\R");
		for (int i = lines.length - 1; i >= 0; i--) {
			String trimmed = lines[i].trim();
			if (!trimmed.isEmpty() && isValidMaskedPassword(trimmed)) {
				return trimmed;
			}
		}
		return null;
	}

	/**
	 * A value needs at least 8 characters, either from the Base64 alphabet or hex with an optional
	 * leading minus. Hex digits are already in the Base64 set, so the second pattern only adds
	 * values like "-1a2b3c4d". Any plain run of eight or more letters or digits also passes.
	 */
	private boolean isValidMaskedPassword(String value) {
		if (value == null || value.length() < 8) {
			return false;
		}
		if (value.matches("^[A-Za-z0-9+/=]+$")) {
			return true;
		}
		if (value.matches("^-?[0-9a-fA-F]+$")) {
			return true;
		}
		return false;
	}

	private boolean containsErrorIndicators(String output) {
		if (output == null || output.isEmpty()) {
			return false;
		}
		String lower = output.toLowerCase();
		return lower.contains("exception")
				|| lower.contains("error")
				|| lower.contains("\tat ")
				|| lower.contains("could not find or load main class")
				|| lower.contains("checkandloadmain")
				|| lower.contains("is not recognized")
				|| lower.contains("command not found")
				|| lower.contains("no such file or directory")
				|| lower.contains("cannot find")
				|| lower.contains("java_home");
	}

	//extract certificate and private key using openssl from SICK pfx file for InfluxDB and NodeRed
	public void extractInfluxDBCerts(String keystorePath, String password, boolean throwOnFailure) throws IOException, InterruptedException {
		logger.info("in extractInfluxDBCerts");
		String installRoot = getInstallPath();
		File certsDir = new File(installRoot, "InfluxDB" + File.separator + "certs");
		if (!certsDir.exists()) {
			String msg = "Failed to locate certs directory: " + certsDir.getAbsolutePath();
			if (throwOnFailure) {
				throw new FileNotFoundException(msg);
			} else {
				logger.warn(msg);
				return;
			}
		}

		File crtFile = new File(certsDir, "cert.crt");
		File keyFile = new File(certsDir, "cert.key");

		try {
			String opensslPath = getOpenSSLPath();
			String opensslModules = getOpenSSLModulesPath();

			// The child already inherits this environment. Copying it adds only OPENSSL_MODULES,
			// and only when a modules directory was found.
			Map<String, String> env = new HashMap<>(System.getenv());
			if (opensslModules != null) {
				env.put("OPENSSL_MODULES", opensslModules);
			}

			// OpenSSL 3 keeps older PKCS#12 algorithms in the legacy provider. Naming any provider
			// turns off the implicit default one, so both are listed. OPENSSL_MODULES tells
			// OpenSSL where to find the legacy module.
			List<String> commonArgs = Arrays.asList("-provider", "legacy", "-provider", "default");

			// Step 1: Extract certificate
			List<String> crtCommand = new ArrayList<>();
			crtCommand.add(opensslPath);
			crtCommand.add("pkcs12");
			crtCommand.addAll(commonArgs);
			crtCommand.addAll(Arrays.asList(
					"-in", keystorePath,
					"-nokeys",
					"-out", crtFile.getAbsolutePath(),
					"-passin", "pass:" + password
			));

			ProcessBuilder crtBuilder = new ProcessBuilder(crtCommand);
			crtBuilder.environment().putAll(env);
			runProcess(crtBuilder, "Extracting cert.crt");

			// Step 2: Extract private key
			List<String> keyCommand = new ArrayList<>();
			keyCommand.add(opensslPath);
			keyCommand.add("pkcs12");
			keyCommand.addAll(commonArgs);
			// -nodes writes the private key without encryption.
			keyCommand.addAll(Arrays.asList(
					"-in", keystorePath,
					"-nocerts",
					"-nodes",
					"-out", keyFile.getAbsolutePath(),
					"-passin", "pass:" + password
			));

			ProcessBuilder keyBuilder = new ProcessBuilder(keyCommand);
			keyBuilder.environment().putAll(env);
			runProcess(keyBuilder, "Extracting cert.key");

			logger.info("Certificate and key successfully extracted to: {}", certsDir.getAbsolutePath());
		} catch (Exception e) {
			logger.error("Error during certificate/key extraction: {}", e.getMessage(), e);
			if (throwOnFailure) {
				throw new IOException("Certificate/key extraction failed", e);
			}
		}
	}

	public void extractNodeRedCerts(String keystorePath, String password, boolean throwOnFailure) throws IOException, InterruptedException {
		logger.info("in extractNodeRedCerts");
		String installRoot = getInstallPath();
		File nodeRedCertsDir = new File(installRoot, "node-red" + File.separator + "certs");
		if (!nodeRedCertsDir.exists()) {
			String msg = "Failed to locate directory: " + nodeRedCertsDir.getAbsolutePath();
			if (throwOnFailure) {
				throw new FileNotFoundException(msg);
			} else {
				logger.warn(msg);
				return;
			}
		}

		File certPem = new File(nodeRedCertsDir, "cert.pem");
		File privKeyPem = new File(nodeRedCertsDir, "privkey.pem");
		File combinedCacerts = new File(nodeRedCertsDir, "cacerts.crt");

		try {
			String opensslPath = getOpenSSLPath();
			String opensslModules = getOpenSSLModulesPath();

			Map<String, String> env = new HashMap<>(System.getenv());
			if (opensslModules != null) {
				env.put("OPENSSL_MODULES", opensslModules);
			}

			List<String> commonArgs = Arrays.asList("-provider", "legacy", "-provider", "default");

			// Step 1: Extract only client certificate (not CA certs)
			ProcessBuilder certPemBuilder = new ProcessBuilder(
					opensslPath, "pkcs12", "-in", keystorePath,
					"-out", certPem.getAbsolutePath(),
					"-clcerts", "-nokeys",
					"-passin", "pass:" + password
			);
			// The provider flags are appended after the other arguments here, but come before them
			// in extractInfluxDBCerts.
			certPemBuilder.command().addAll(commonArgs);
			certPemBuilder.environment().putAll(env);
			runProcess(certPemBuilder, "Generating cert.pem");

			// Step 2: Extract private key
			ProcessBuilder privKeyBuilder = new ProcessBuilder(
					opensslPath, "pkcs12", "-in", keystorePath,
					"-out", privKeyPem.getAbsolutePath(),
					"-nocerts", "-nodes",
					"-passin", "pass:" + password
			);
			privKeyBuilder.command().addAll(commonArgs);
			privKeyBuilder.environment().putAll(env);
			runProcess(privKeyBuilder, "Generating privkey.pem");

			// Step 3: Combine cert.pem and privkey.pem to create cacerts.crt
			try (
					InputStream certIn = new FileInputStream(certPem);
					InputStream keyIn = new FileInputStream(privKeyPem);
					OutputStream out = new FileOutputStream(combinedCacerts)
			) {
				certIn.transferTo(out);
				keyIn.transferTo(out);
				logger.info("Combined Node-RED cert.pem and privkey.pem into cacerts.crt");
			}
		} catch (Exception e) {
			logger.error("Error during Node-RED cert generation: {}", e.getMessage(), e);
			if (throwOnFailure) {
				throw new IOException("Node-RED certificate generation failed", e);
			}
		}
	}

	/**
	 * Output is drained before waitFor so a full pipe cannot stall the child. There is no timeout,
	 * so a hanging OpenSSL blocks the caller.
	 */
	private void runProcess(ProcessBuilder pb, String step) throws IOException, InterruptedException {
		pb.redirectErrorStream(true);

		Process process = pb.start();

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				logger.info("[{}] {}", step, line);
			}
		}

		int exitCode = process.waitFor();
		if (exitCode != 0) {
			throw new IOException(step + " failed with exit code: " + exitCode);
		}
		logger.info("[{}] Command executed successfully", step);
	}

	// Install path from HostEnvironment
	private String getInstallPath() {
		return hostEnv.getInstallDirectory();
	}

	// Get MS install path from HostEnvironment; empty if MS is not installed
	private String getMsInstallPath() {
		String msPath = hostEnv.getMsInstallDirectory();
		if (msPath != null) {
			logger.info("MS is using MS_USER_INSTALL_DIR: {}", msPath);
			return msPath;
		}
		return "";
	}

	// RSA-encrypts the password with the PA key
	private String encryptData(String input) {
		String encoded = encryptor.rsaEncrypt(input, "/key", true);//RSA encoding
		logger.info("Password encoded for PA");
		return encoded;
	}

	private String encryptDataMS(String input) {
	logger.info("Current working directory: " + System.getProperty("user.dir"));
	String encodedMS = encryptor.rsaEncrypt(input, "/ms_key", true);//RSA encoding
	logger.info("Password encoded for MS");
	return encodedMS;
	}

	/**
	 * Load persisted cert properties (certLocation, LimaKilo, alias) from the configured
	 * certificate properties location.
	 * 
	 * The values are returned as stored; no decryption is applied.
	 */
	private Properties loadCertProperties() throws IOException, InterruptedException {
		String certPropertiesPath = certificateConfig.getCertPropertiesLocation();

		// Validate path is configured
		if (certPropertiesPath == null || certPropertiesPath.trim().isEmpty()) {
			throw new IllegalStateException(
				"Certificate properties location not configured. " +
				"Please set 'ssm.cert-manager.certPropertiesLocation' in application properties."
			);
		}

		File file = new File(certPropertiesPath);

		// Validate file exists
		if (!file.exists()) {
			throw new IOException("Certificate properties file not found at path: " + file.getAbsolutePath());
		}

		try {
			PropertiesConfiguration config = loadConfiguration(file);
			Properties props = new Properties();
			Iterator<String> it = config.getKeys();
			while (it.hasNext()) {
				String key = it.next();
				props.setProperty(key, config.getString(key));
			}
			logger.info("cert properties loaded successfully.");
			return props;
		} catch (ConfigurationException e) {
			throw new IOException("Failed to load cert properties", e);
		}
	}

	// Decrypts an RSA-encrypted password
	private String decryptData(String password) {
		if (password == null) {
			logger.warn("Property 'https.server.ssl.key-store-password' not found.");
			return null;
		}

		try {
			String decryptedPassword = decryptor.rsaDecrypt(password, false);
			logger.info("Decrypted https.server.ssl.key-store-password");
			return decryptedPassword;
		} catch (Exception e) {
			logger.error("Failed to decrypt password", e);
			return null;
		}
	}

	// Get the OpenSSL executable path based on OS (searches bundled/system locations)
	private String getOpenSSLPath() {
		// Check if we're on Windows
		if (IS_WINDOWS) {
			return Paths.get("openSSL_3_5", "bin", "openssl.exe").toAbsolutePath().toString();
		}

		// First try our bundled OpenSSL
		Path localOpenssl = Paths.get("openssl-3.5.1-static", "bin", "openssl").toAbsolutePath();
		File localOpensslFile = localOpenssl.toFile();
		if (localOpensslFile.exists() && localOpensslFile.canExecute()) {
			return localOpenssl.toString();
		}

		// Check common Linux system locations
		String[] possiblePaths = {
				"/usr/bin/openssl",
				"/usr/local/bin/openssl",
				"/opt/openssl/bin/openssl"
		};

		for (String path : possiblePaths) {
			File openssl = new File(path);
			if (openssl.exists() && openssl.canExecute()) {
				return path;
			}
		}

		// Try finding openssl in PATH
		try {
			ProcessBuilder pb = new ProcessBuilder("which", "openssl");
			Process process = pb.start();
			// destroy also closes the process's streams (it has printed its one line by then)
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String path = reader.readLine();
				if (path != null && !path.isEmpty()) {
					return path;
				}
			} finally {
				process.destroy();
			}
		} catch (IOException e) {
			logger.warn("Failed to find OpenSSL using 'which' command", e);
		}

		throw new RuntimeException("OpenSSL not found on the system");
	}

	// Get the OpenSSL modules path based on OS and installation (searches bundled/system locations)
	private String getOpenSSLModulesPath() {
		if (IS_WINDOWS) {
			return Paths.get("openSSL_3_5", "lib", "ossl-modules").toAbsolutePath().toString();
		}

		// Check for modules in our bundled OpenSSL
		Path localModules = Paths.get("openssl-3.5.1-static", "lib64", "ossl-modules").toAbsolutePath();
		File localModulesDir = localModules.toFile();
		if (localModulesDir.exists() && localModulesDir.isDirectory()) {
			return localModules.toString();
		}

		// Check common Linux system locations
		String[] possiblePaths = {
				"/usr/lib64/ossl-modules",
				"/usr/local/lib64/ossl-modules",
				"/opt/openssl/lib64/ossl-modules",
				"/usr/lib/ossl-modules",
				"/usr/local/lib/ossl-modules",
				"/opt/openssl/lib/ossl-modules"
		};

		for (String path : possiblePaths) {
			File modulesDir = new File(path);
			if (modulesDir.exists() && modulesDir.isDirectory()) {
				return path;
			}
		}

		// If we can't find the modules, return null and let OpenSSL try to find them
		return null;
	}

	/**
	 * Prints a notice that key generation is no longer done here.
	 *
	 * @deprecated Keys are managed in il-commons: PA uses key/, MS uses ms_key/.
	 */
	@Deprecated
	public static void main(String[] args) throws Exception {
		System.out.println("WARNING: Key generation via genMsCert is deprecated.");
		System.out.println("All keys are now managed in il-commons and loaded from classpath resources.");
		System.out.println("PA uses key/, MS uses ms_key/ - both from il-commons.");
	}

	/**
	 * Get the certificate configuration for accessing cert properties location.
	 * @return CertificateConfig instance configured with certPropertiesLocation
	 */
	public CertificateConfig getCertificateConfig() {
		return certificateConfig;
	}
}
