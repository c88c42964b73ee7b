/*
 * Mutable holder for one disk's size, usage and activity figures, set and read through plain
 * accessors with no checks between fields.
 */
package com.galrivio.ssm.runtime.dto;

/**
 * DTO for individual disk information
 */
public class DiskInfo {
    private String path;
    private String label;
    /**
     * Sizes are whole numbers, so any fraction is lost when they are set. usedPercent is stored
     * separately and is not recomputed here from usedGB and totalGB.
     */
    private Long totalGB;
    private Long usedGB;
    private Double usedPercent;
    /**
     * All numeric fields are wrappers, so each stays null until it is set.
     */
    private Double activePercent;
    private Double queueLength;
    
    public String getPath() {
        return path;
    }
    
    public void setPath(String path) {
        this.path = path;
    }
    
    public String getLabel() {
        return label;
    }
    
    public void setLabel(String label) {
        this.label = label;
    }
    
    public Long getTotalGB() {
        return totalGB;
    }
    
    public void setTotalGB(Long totalGB) {
        this.totalGB = totalGB;
    }
    
    public Long getUsedGB() {
        return usedGB;
    }
    
    public void setUsedGB(Long usedGB) {
        this.usedGB = usedGB;
    }
    
    public Double getUsedPercent() {
        return usedPercent;
    }
    
    public void setUsedPercent(Double usedPercent) {
        this.usedPercent = usedPercent;
    }
    
    public Double getActivePercent() {
        return activePercent;
    }
    
    public void setActivePercent(Double activePercent) {
        this.activePercent = activePercent;
    }
    
    public Double getQueueLength() {
        return queueLength;
    }
    
    public void setQueueLength(Double queueLength) {
        this.queueLength = queueLength;
    }
}
