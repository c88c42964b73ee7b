/*
 * Binds properties under ssm.mysql.runner into a mutable bean, with nested Database and Ssms
 * groups bound from the database.* and ssms.* sub-prefixes. When a property is absent, the field
 * initializers apply: runner enabled, a 10-second delay, SSMS mode on, folders SQL and sql-logs.
 * The runner service reads the delay and ssms.modeEnabled from this bean when the application
 * becomes ready.
 */
package com.galrivio.ssm.ssms_mysql;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configuration class for SSMS - MySQL Command Runner service
 */
@ConfigurationProperties(prefix = "ssm.mysql.runner")
public class SSMSMySQLConfig {

    private static final Logger logger = LoggerFactory.getLogger(SSMSMySQLConfig.class);

    private boolean enabled = true;
    /**
     * Seconds, passed to Instant.plusSeconds when the run is scheduled. A value of 0 schedules the
     * run for the current instant.
     */
    private int commandRunnerDelaySeconds = 10;
    /**
     * Both nested groups are created up front, so getDatabase() and getSsms() return non-null
     * unless a setter replaces them with null.
     */
    private Database database = new Database();
    private Ssms ssms = new Ssms();

    public static class Database {
        private String username;
        private String password;
        /**
         * Left unset, port is 0, and username and password are null.
         */
        private int port;

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }
    }

    public static class Ssms {
        private boolean modeEnabled = true; // Default to enabled
        private String sqlFolder = "SQL"; // Default SQL folder name
        private String logFolder = "sql-logs"; // Default log folder name

        public boolean isModeEnabled() {
            return modeEnabled;
        }

        public void setModeEnabled(boolean modeEnabled) {
            this.modeEnabled = modeEnabled;
        }

        public String getSqlFolder() {
            return sqlFolder;
        }

        public void setSqlFolder(String sqlFolder) {
            this.sqlFolder = sqlFolder;
        }

        public String getLogFolder() {
            return logFolder;
        }

        public void setLogFolder(String logFolder) {
            this.logFolder = logFolder;
        }
    }

    // Getters and Setters
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getCommandRunnerDelaySeconds() {
        return commandRunnerDelaySeconds;
    }

    public void setCommandRunnerDelaySeconds(int commandRunnerDelaySeconds) {
        // Logs every value bound through this setter, so the startup log shows the delay actually
        // received from configuration.
        logger.info("Setting commandRunnerDelaySeconds to: {}", commandRunnerDelaySeconds);
        this.commandRunnerDelaySeconds = commandRunnerDelaySeconds;
    }

    public Database getDatabase() {
        return database;
    }

    public void setDatabase(Database database) {
        this.database = database;
    }

    public Ssms getSsms() {
        return ssms;
    }

    public void setSsms(Ssms ssms) {
        this.ssms = ssms;
    }
}
