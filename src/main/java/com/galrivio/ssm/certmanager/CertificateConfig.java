package com.galrivio.ssm.certmanager;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configuration class for managing certificate-related settings.
 */
@ConfigurationProperties(prefix = "ssm.cert-manager")
public class CertificateConfig {

	/**
	 * Development installation root path.
	 */
	private String devRootPath = null;

	/**
	 * Path to certificate properties file.
	 */
	private String certPropertiesLocation = "C:\\SICK\\Certs\\cert.properties";

	/**
	 * Whether to update the MS cert.
	 */
	private boolean updateMsCert = true;

	/** Certificate refresh interval in minutes (default: 60). */
	private long certRefreshIntervalMinutes = 60;

	/** Set from ssm.cert-manager.certRefreshIntervalMs; null while only minutes are set. */
	private Long certRefreshIntervalMs;

	/**
	 * Number of backups to keep per certificate. Backups older than this count
	 * are deleted. Default: 10
	 */
	private int backupRetentionCount = 10;

	private String dummy = null;

	public String getDummy() {
		return dummy;
	}

	public void setDummy(String dummy) {
		this.dummy = dummy;
	}

	public long getCertRefreshIntervalMinutes() {
		return certRefreshIntervalMinutes;
	}

	public void setCertRefreshIntervalMinutes(long certRefreshIntervalMinutes) {
		this.certRefreshIntervalMinutes = certRefreshIntervalMinutes;
	}

	/**
	 * The field is long, so the multiplication is done in long and does not overflow int. For
	 * example, 60 minutes gives 3,600,000 ms.
	 */
	public long getCertRefreshIntervalMs() {
		return certRefreshIntervalMs != null ? certRefreshIntervalMs : certRefreshIntervalMinutes * 60000;
	}

	/**
	 * ssm.cert-manager.certRefreshIntervalMs, the name CertManagerScheduler reads, binds here too
	 * and is kept to the millisecond.
	 */
	public void setCertRefreshIntervalMs(long certRefreshIntervalMs) {
		this.certRefreshIntervalMs = certRefreshIntervalMs;
	}

	public String getDevRootPath() {
		return devRootPath;
	}

	public void setDevRootPath(String devRootPath) {
		this.devRootPath = devRootPath;
	}

	public String getCertPropertiesLocation() {
		return certPropertiesLocation;
	}

	public void setCertPropertiesLocation(String certPropertiesLocation) {
		this.certPropertiesLocation = certPropertiesLocation;
	}

	public boolean isUpdateMsCert() {
		return updateMsCert;
	}

	public void setUpdateMsCert(boolean updateMsCert) {
		this.updateMsCert = updateMsCert;
	}

	public int getBackupRetentionCount() {
		return backupRetentionCount;
	}

	/**
	 * No range check is done here. The value is passed unchanged to retention, once per alias for
	 * each of .crt and .properties.
	 */
	public void setBackupRetentionCount(int backupRetentionCount) {
		this.backupRetentionCount = backupRetentionCount;
	}
}
