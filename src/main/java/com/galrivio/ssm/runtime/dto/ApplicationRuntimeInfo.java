/*
 * Mutable holder for one application's runtime figures, filled through setters and read through
 * getters, with no validation or derived values. It is the element type of the list returned by
 * the applications runtime endpoint.
 */
package com.galrivio.ssm.runtime.dto;

/**
 * DTO for application runtime information
 */
public class ApplicationRuntimeInfo {
    private String applicationId;
    private String applicationName;
    private String status;
    /**
     * Kept as plain text rather than a date type, so its format is whatever the setter's caller
     * supplies.
     */
    private String lastRestartTime;
    /**
     * The numeric fields use wrapper types so that each one can stay null when a figure is not
     * available, instead of defaulting to zero.
     */
    private Long uptimeSeconds;
    private Double cpuPercent;
    private Double memoryMB;
    private Long processId;
    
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
    
    public String getStatus() {
        return status;
    }
    
    public void setStatus(String status) {
        this.status = status;
    }
    
    public String getLastRestartTime() {
        return lastRestartTime;
    }
    
    public void setLastRestartTime(String lastRestartTime) {
        this.lastRestartTime = lastRestartTime;
    }
    
    public Long getUptimeSeconds() {
        return uptimeSeconds;
    }
    
    public void setUptimeSeconds(Long uptimeSeconds) {
        this.uptimeSeconds = uptimeSeconds;
    }
    
    public Double getCpuPercent() {
        return cpuPercent;
    }
    
    public void setCpuPercent(Double cpuPercent) {
        this.cpuPercent = cpuPercent;
    }
    
    public Double getMemoryMB() {
        return memoryMB;
    }
    
    public void setMemoryMB(Double memoryMB) {
        this.memoryMB = memoryMB;
    }
    
    public Long getProcessId() {
        return processId;
    }
    
    public void setProcessId(Long processId) {
        this.processId = processId;
    }
}
