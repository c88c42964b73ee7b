/*
 * Groups the shared constants: polling timeouts and intervals, the default backup location and
 * retention count, file and folder names, application IDs, comma-separated service-name lists, and
 * message templates. The %s strings are String.format templates, and the {} strings are SLF4J
 * placeholders that a logger fills by position. No values are computed here. The private
 * constructor keeps the class from being instantiated.
 */
package com.galrivio.ssm.util;

public final class Constants {
    
    // Service status cache duration (10 seconds)
    public static final int SERVICE_STATUS_CACHE_DURATION_MS = 10000;
    
    // Service state polling timeouts (seconds)
    public static final int SERVICE_START_POLL_TIMEOUT_SECONDS = 120;
    /**
     * Timeouts are in seconds and the interval is in milliseconds. At one poll per 1000 ms, the
     * 90-second stop timeout allows about 90 polls and the 120-second start timeout about 120.
     */
    public static final int SERVICE_STOP_POLL_TIMEOUT_SECONDS  = 90;
    public static final int SERVICE_POLL_INTERVAL_MS           = 1000;
    
    // Default backup directory
    public static final String DEFAULT_BACKUP_DIRECTORY = "C:/SICK/backups";
    
    // Application properties file name
    public static final String APPLICATION_PROPERTIES_FILE = "application.properties";
    
    // MySQL folder and file names
    public static final String MYSQL_SERVER_FOLDER_NAME = "MySQL-Server";
    /**
     * This name contains a space, so any path built from it contains one too.
     */
    public static final String MYSQL_DATA_FOLDER_NAME = "MySQL Data";
    public static final String MYSQL_INI_FILENAME = "my.ini";
    public static final String MYSQL_LDA_APPLICATION_ID = "mysqllda";
    
    // Backup subfolder names (used under the global backup directory)
    public static final String BACKUP_SUBFOLDER_SSM           = "ssm";
    /**
     * These strings are the same as BackupUtils.SSM_BACKUP_SUBFOLDER,
     * CERTIFICATES_BACKUP_SUBFOLDER and MYSQL_BACKUP_SUBFOLDER. Changing one set without the other
     * makes the two point at different folders.
     */
    public static final String BACKUP_SUBFOLDER_CERTIFICATES  = "certificates";
    public static final String BACKUP_SUBFOLDER_MYSQL         = "mysql";

    // Default global backup retention count
    public static final int DEFAULT_BACKUP_RETENTION_COUNT = 10;
    
    // Default value for enabling service restart
    public static final boolean DEFAULT_ENABLE_SERVICE_RESTART = true;
    
    // Default service names for restart operations (comma-separated)
    public static final String DEFAULT_PA_SERVICE_NAMES = "lda-aap,lda-dacq,lda-dd,lda-services,sick-nodered,sick-telegraf,influx-service,artemis-service";
    /**
     * Each list is one comma-separated string. Splitting on commas gives one name here and three
     * for the EA default.
     */
    public static final String DEFAULT_MS_SERVICE_NAMES = "sick-bip-is";
    public static final String DEFAULT_EA_SERVICE_NAMES = "artemis-service,influx-service,sick-enterprise";
    
    // Application IDs
    public static final String MEDIA_SERVER_APP_ID = "media-server";
    /**
     * These IDs are compared as exact strings, so their case and hyphens matter.
     */
    public static final String PROCESS_AUTOMATION_APP_ID = "process-automation";
    
    // Enterprise application ID
    public static final String ENTERPRISE_APPLICATION_APP_ID = "enterprise-application";
    
    // Error messages
    public static final String ERROR_APPLICATION_NOT_FOUND = "Application not found: %s";
    public static final String ERROR_APPLICATION_ALREADY_EXISTS = "Application already exists: %s";
    /**
     * Unlike the other ERROR_ templates, this one has no %s. String.format ignores any extra
     * arguments passed with it.
     */
    public static final String ERROR_INVALID_APPLICATION_ID = "Application ID cannot be null or empty";
    public static final String ERROR_SERVICE_NOT_RUNNING = "Service is not running: %s";
    public static final String ERROR_SERVICE_START_FAILED = "Failed to start service: %s";
    public static final String ERROR_SERVICE_STOP_FAILED = "Failed to stop service: %s";
    public static final String ERROR_BACKUP_FAILED = "Failed to create backup for application: %s";
    public static final String ERROR_RESTORE_FAILED = "Failed to restore backup for application: %s";
    
    // Success messages
    public static final String SUCCESS_APPLICATION_ADDED = "Application added successfully: %s";
    public static final String SUCCESS_APPLICATION_UPDATED = "Application updated successfully: %s";
    public static final String SUCCESS_APPLICATION_REMOVED = "Application removed successfully: %s";
    public static final String SUCCESS_SERVICE_STARTED = "Service started successfully: %s";
    public static final String SUCCESS_SERVICE_STOPPED = "Service stopped successfully: %s";
    public static final String SUCCESS_BACKUP_CREATED = "Backup created successfully: %s";
    public static final String SUCCESS_BACKUP_RESTORED = "Backup restored successfully: %s";
    
    // Log messages
    public static final String LOG_APPLICATION_LOADED = "Loaded application: {} - {} (path: {}, backup: {})";
    public static final String LOG_SERVICE_STATUS_CHECK = "Checking service status: {}";
    public static final String LOG_COMMAND_EXECUTION = "Executing command: {}";
    /**
     * Takes two arguments in order: the exit code first, then the command. LOG_COMMAND_TIMEOUT
     * likewise takes the seconds first.
     */
    public static final String LOG_COMMAND_COMPLETED = "Command completed with exit code {}: {}";
    public static final String LOG_COMMAND_TIMEOUT = "Command timed out after {} seconds: {}";
    
    // Error messages for HTTP responses
    public static final String HTTP_ERROR_OPERATION_FAILED = "Operation failed";
    /**
     * Plain messages with no placeholders, used as they are.
     */
    public static final String HTTP_ERROR_INVALID_ARGUMENT = "Invalid argument";
    public static final String HTTP_ERROR_FILE_SIZE_EXCEEDED = "File size exceeded";
    public static final String HTTP_ERROR_VALIDATION_FAILED = "Validation failed";
    public static final String HTTP_ERROR_INTERNAL_SERVER_ERROR = "Internal server error";
    
    /**
     * Any attempt to construct the class from outside fails at compile time.
     */
    private Constants() {
        // Utility class - prevent instantiation
    }
}
