/*
 * A mutable bean holding one snapshot of a host: its name, CPU load, memory totals in megabytes,
 * memory percentage and a list of per-disk entries. Callers fill it through the setters and read
 * it back through the getters. Its fields are boxed, so any figure that was never set stays null.
 */
package com.galrivio.ssm.runtime.dto;

import java.util.List;

/**
 * DTO for host resources: CPU, memory and disks
 */
public class SystemResourceInfo {
    private String hostname;
    private Double cpuPercent;
    private Long memoryTotalMB;
    private Long memoryUsedMB;
    /**
     * The stored value is returned as it was set; nothing here derives it from memoryTotalMB and
     * memoryUsedMB, so the caller has to keep the three consistent.
     */
    private Double memoryPercent;
    private List<DiskInfo> disks;

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public Double getCpuPercent() {
        return cpuPercent;
    }

    public void setCpuPercent(Double cpuPercent) {
        this.cpuPercent = cpuPercent;
    }

    public Long getMemoryTotalMB() {
        return memoryTotalMB;
    }

    public void setMemoryTotalMB(Long memoryTotalMB) {
        this.memoryTotalMB = memoryTotalMB;
    }

    public Long getMemoryUsedMB() {
        return memoryUsedMB;
    }

    public void setMemoryUsedMB(Long memoryUsedMB) {
        this.memoryUsedMB = memoryUsedMB;
    }

    public Double getMemoryPercent() {
        return memoryPercent;
    }

    public void setMemoryPercent(Double memoryPercent) {
        this.memoryPercent = memoryPercent;
    }

    public List<DiskInfo> getDisks() {
        return disks;
    }

    /**
     * The list reference is stored as given, so later changes to the caller's list show through
     * getDisks.
     */
    public void setDisks(List<DiskInfo> disks) {
        this.disks = disks;
    }
}
