/*
 * Binds the MySQL monitor and recovery settings under ssm.mysql.*: whether monitoring and recovery
 * are on, the service name, the config path, other services and how long monitoring stays quiet
 * after an intentional stop. Fields start with the defaults shown and change only through the
 * setters.
 */
package com.galrivio.ssm.mysql;

import com.galrivio.ssm.util.Constants;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * MySQL monitor and recovery settings (ssm.mysql.*)
 */
@ConfigurationProperties(prefix = "ssm.mysql")
public class MySQLConfig {
    /**
     * Both switches are true by default, so monitoring and recovery are on unless turned off.
     */
    private boolean monitorEnabled = true;
    private boolean recoveryEnabled = true;
    /**
     * Defaults to a constant from Constants; setting the property replaces it.
     */
    private String serviceName = Constants.MYSQL_LDA_APPLICATION_ID;
    /**
     * null unless configured; nothing here picks a default path.
     */
    private String configPath;
    /**
     * Starts as an empty, mutable list, so the getter never returns null unless a setter passes
     * null.
     */
    private List<String> otherServices = new ArrayList<>();
    /**
     * Defaults to five minutes. Spring Boot can bind text such as "10m" or "PT10M" to this
     * Duration.
     */
    private Duration monitorSuppressionAfterIntentionalStop = Duration.ofMinutes(5);

    public boolean isMonitorEnabled() {
        return monitorEnabled;
    }

    public void setMonitorEnabled(boolean monitorEnabled) {
        this.monitorEnabled = monitorEnabled;
    }

    public boolean isRecoveryEnabled() {
        return recoveryEnabled;
    }

    public void setRecoveryEnabled(boolean recoveryEnabled) {
        this.recoveryEnabled = recoveryEnabled;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getConfigPath() {
        return configPath;
    }

    public void setConfigPath(String configPath) {
        this.configPath = configPath;
    }

    public List<String> getOtherServices() {
        return otherServices;
    }

    public void setOtherServices(List<String> otherServices) {
        this.otherServices = otherServices;
    }

    public Duration getMonitorSuppressionAfterIntentionalStop() {
        return monitorSuppressionAfterIntentionalStop;
    }

    public void setMonitorSuppressionAfterIntentionalStop(Duration monitorSuppressionAfterIntentionalStop) {
        this.monitorSuppressionAfterIntentionalStop = monitorSuppressionAfterIntentionalStop;
    }
}
