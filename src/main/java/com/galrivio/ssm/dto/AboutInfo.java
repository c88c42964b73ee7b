/*
 * Carries the data returned by the about endpoint: build and runtime facts about this service plus
 * optional identity, tier, local media server and capability details. It holds values only and
 * computes nothing; a caller fills it through the setters and Jackson serializes it through the
 * getters. The class-level NON_NULL rule drops any property that is still null at serialization
 * time from the JSON.
 */
package com.galrivio.ssm.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

/**
 * Response of GET /api/about. Identity, tier, local-MS and capability fields are left out when unset.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AboutInfo {
    /**
     * The String fields are free text stored exactly as the setter received them, with no format
     * checks; any of them left unset is null and so missing from the JSON.
     */
    private String version;
    private String compatibleWith;
    private String features;
    private String buildTime;
    private String javaVersion;
    private String osName;
    private String osArch;
    /**
     * Uptime is kept as ready-made text, so whoever sets it decides the units and layout.
     */
    private String uptime;
    private String ssmIdentity;
    /**
     * The tier is Integer rather than int so it can stay null and be dropped by NON_NULL; an int
     * would always be written, as 0 when unset.
     */
    private Integer ssmTier;
    private String managedProduct;
    /**
     * A Boolean wrapper for the same reason: a null value is omitted, while a primitive would
     * always be written as false.
     */
    private Boolean hasLocalMediaServer;
    /**
     * Only a null map is omitted. An empty map is not null, so NON_NULL still writes it as an
     * empty JSON object; each key maps to its own Boolean.
     */
    private Map<String, Boolean> capabilities;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCompatibleWith() {
        return compatibleWith;
    }

    public void setCompatibleWith(String compatibleWith) {
        this.compatibleWith = compatibleWith;
    }

    public String getFeatures() {
        return features;
    }

    public void setFeatures(String features) {
        this.features = features;
    }

    public String getBuildTime() {
        return buildTime;
    }

    public void setBuildTime(String buildTime) {
        this.buildTime = buildTime;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public void setJavaVersion(String javaVersion) {
        this.javaVersion = javaVersion;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsArch() {
        return osArch;
    }

    public void setOsArch(String osArch) {
        this.osArch = osArch;
    }

    public String getUptime() {
        return uptime;
    }

    public void setUptime(String uptime) {
        this.uptime = uptime;
    }

    public String getSsmIdentity() {
        return ssmIdentity;
    }

    public void setSsmIdentity(String ssmIdentity) {
        this.ssmIdentity = ssmIdentity;
    }

    public Integer getSsmTier() {
        return ssmTier;
    }

    public void setSsmTier(Integer ssmTier) {
        this.ssmTier = ssmTier;
    }

    public String getManagedProduct() {
        return managedProduct;
    }

    public void setManagedProduct(String managedProduct) {
        this.managedProduct = managedProduct;
    }

    public Boolean getHasLocalMediaServer() {
        return hasLocalMediaServer;
    }

    public void setHasLocalMediaServer(Boolean hasLocalMediaServer) {
        this.hasLocalMediaServer = hasLocalMediaServer;
    }

    public Map<String, Boolean> getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(Map<String, Boolean> capabilities) {
        this.capabilities = capabilities;
    }
}
