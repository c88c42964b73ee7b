/*
 * Holds the settings Spring Boot binds from properties under ssm.app-manager. These are a map of
 * per-application configs keyed by application ID, the global backup and restart options, and the
 * PA, EA and MS restart switches with their service name lists. Fields start from Constants
 * defaults or literals, and the setters replace them when matching properties are present.
 * CertUpdateRunner reads the restart flags and comma-separated names, and it restarts a group only
 * when the group's flag is true and its install directory variable is set. The helpers query and
 * edit the application map, build a config file path and report the host OS.
 */
package com.galrivio.ssm;

import com.galrivio.ssm.dto.ApplicationConfig;
import com.galrivio.ssm.util.Constants;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "ssm.app-manager")
public class MultiApplicationConfig {
    /**
     * Keyed by application ID: addApplication uses getApplicationId as the key, so a second config
     * with the same ID replaces the first.
     */
    private Map<String, ApplicationConfig> applications = new HashMap<>();
    private String globalBackupDirectory = Constants.DEFAULT_BACKUP_DIRECTORY;
    private boolean enableServiceRestart = Constants.DEFAULT_ENABLE_SERVICE_RESTART;
    private int backupRetentionCount = Constants.DEFAULT_BACKUP_RETENTION_COUNT;
    // Whether the dashboard offers start, stop and restart
    private boolean serviceControlsEnabled = false;

    // PA, EA and MS service restart configuration
    private boolean paRestartEnabled = false;
    /**
     * These flags and the PA flag start false, so no service group is restarted until a property
     * turns it on.
     */
    private boolean eaRestartEnabled = false;
    private boolean msRestartEnabled = false;
    /**
     * CertUpdateRunner splits this on commas without trimming, so a space after a comma stays part
     * of the next service name; the services are restarted one by one in list order.
     */
    private String paServiceNames = "lda-aap,lda-dacq,lda-dd,lda-services,sick-nodered,sick-telegraf,influx-service";
    private String msServiceNames = Constants.DEFAULT_MS_SERVICE_NAMES;
    private String eaServiceNames = Constants.DEFAULT_EA_SERVICE_NAMES;
    /**
     * Read once and lowercased when the object is built; isWindows and isLinux test it by
     * substring, so a name that matches neither makes both return false.
     */
    private String os = System.getProperty("os.name").toLowerCase();


    // Getters and Setters
    public Map<String, ApplicationConfig> getApplications() {
        return applications;
    }

    /**
     * Stores the given map itself, so later addApplication and removeApplication calls change that
     * same map.
     */
    public void setApplications(Map<String, ApplicationConfig> applications) {
        this.applications = applications;
    }

    public String getGlobalBackupDirectory() {
        return globalBackupDirectory;
    }

    public void setGlobalBackupDirectory(String globalBackupDirectory) {
        this.globalBackupDirectory = globalBackupDirectory;
    }

    public boolean isEnableServiceRestart() {
        return enableServiceRestart;
    }

    public void setEnableServiceRestart(boolean enableServiceRestart) {
        this.enableServiceRestart = enableServiceRestart;
    }

    public int getBackupRetentionCount() {
        return backupRetentionCount;
    }

    public void setBackupRetentionCount(int backupRetentionCount) {
        this.backupRetentionCount = backupRetentionCount;
    }

    public boolean isServiceControlsEnabled() {
        return serviceControlsEnabled;
    }

    public void setServiceControlsEnabled(boolean serviceControlsEnabled) {
        this.serviceControlsEnabled = serviceControlsEnabled;
    }

    // Helper Methods
    /**
     * The config file that ConfigurationUpdateService.updateConfig writes: target application path
     * plus config file name. Null when either is missing. The PA MySQL application's target is
     * <root>/MySQL-Server while its config name ("MySQL Data/my.ini") is relative to the install
     * root, as the PA scan found it.
     */
    public Path resolveConfigPath(ApplicationConfig config) {
        // If either value is null or empty the method returns null instead of a path, and callers
        // must handle that.
        if (config.getTargetApplicationPath() == null || config.getTargetApplicationPath().isEmpty()
                || config.getConfigFileName() == null || config.getConfigFileName().isEmpty()) {
            return null;
        }
        Path target = Paths.get(config.getTargetApplicationPath());
        // The last folder is dropped only for the MySQL application ID, and only when the target's
        // last segment equals the MySQL server folder name and has a parent; the config name then
        // resolves against the install root.
        if (Constants.MYSQL_LDA_APPLICATION_ID.equals(config.getApplicationId()) && target.getParent() != null
                && Constants.MYSQL_SERVER_FOLDER_NAME.equals(String.valueOf(target.getFileName()))) {
            target = target.getParent();
        }
        // For any other application, target /srv/app with config name conf/app.yml resolves to
        // /srv/app/conf/app.yml.
        return target.resolve(config.getConfigFileName());
    }

    public ApplicationConfig getApplication(String applicationId) {
        // A null or empty ID is rejected, but an unknown ID returns null, so callers should test
        // the result or use hasApplication.
        if (applicationId == null || applicationId.isEmpty()) {
            throw new IllegalArgumentException("Application ID cannot be null or empty");
        }
        return applications.get(applicationId);
    }

    public boolean hasApplication(String applicationId) {
        return applications.containsKey(applicationId);
    }

    public void addApplication(ApplicationConfig config) {
        applications.put(config.getApplicationId(), config);
    }

    public void removeApplication(String applicationId) {
        applications.remove(applicationId);
    }

    public List<String> getApplicationIds() {
        // Returns an unmodifiable snapshot that does not follow later map changes; List.copyOf
        // throws NullPointerException if a config was added with a null ID.
        return List.copyOf(applications.keySet());
    }

    public boolean isWindows() {
        return os.contains("win");
    }

    public boolean isLinux() {
        return os.contains("linux") || os.contains("unix");
    }

    // Service restart getters and setters
    public boolean isPaRestartEnabled() {
        return paRestartEnabled;
    }

    public void setPaRestartEnabled(boolean paRestartEnabled) {
        this.paRestartEnabled = paRestartEnabled;
    }

    public boolean isEaRestartEnabled() {
        return eaRestartEnabled;
    }

    public void setEaRestartEnabled(boolean eaRestartEnabled) {
        this.eaRestartEnabled = eaRestartEnabled;
    }

    public boolean isMsRestartEnabled() {
        return msRestartEnabled;
    }

    public void setMsRestartEnabled(boolean msRestartEnabled) {
        this.msRestartEnabled = msRestartEnabled;
    }

    public String getPaServiceNames() {
        return paServiceNames;
    }

    public void setPaServiceNames(String paServiceNames) {
        this.paServiceNames = paServiceNames;
    }

    public String getMsServiceNames() {
        return msServiceNames;
    }

    public void setMsServiceNames(String msServiceNames) {
        this.msServiceNames = msServiceNames;
    }

    public String getEaServiceNames() {
        return eaServiceNames;
    }

    public void setEaServiceNames(String eaServiceNames) {
        this.eaServiceNames = eaServiceNames;
    }

}
