/*
 * Describes one PA component found by a scan: its type, the application id and name, a
 * description, a service name, whether it is present, and where its application, executable and
 * config file are. It is filled through setters with no checks.
 */
package com.galrivio.ssm.dto;

/**
 * A PA component found by a scan, and where it is installed
 */
public class PaComponentInfo {
    private String componentType;
    private String applicationId;
    private String applicationName;
    private String description;
    private String serviceName;
    /**
     * A primitive, so a component reads as absent (false) until the scan sets it.
     */
    private boolean present;
    /**
     * The path, executable name and config file name are kept as separate strings; nothing here
     * joins them or checks that they exist.
     */
    private String targetApplicationPath;
    private String executableName;
    private String configFileName;

    public String getComponentType() {
        return componentType;
    }

    public void setComponentType(String componentType) {
        this.componentType = componentType;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public boolean isPresent() {
        return present;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }

    public String getTargetApplicationPath() {
        return targetApplicationPath;
    }

    public void setTargetApplicationPath(String targetApplicationPath) {
        this.targetApplicationPath = targetApplicationPath;
    }

    public String getExecutableName() {
        return executableName;
    }

    public void setExecutableName(String executableName) {
        this.executableName = executableName;
    }

    public String getConfigFileName() {
        return configFileName;
    }

    public void setConfigFileName(String configFileName) {
        this.configFileName = configFileName;
    }
}
