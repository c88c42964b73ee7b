/*
 * Describes one media server connected to the PA: its id, name, status, version, address and three
 * ports. It is filled through setters and read through getters, with no logic of its own.
 */
package com.galrivio.ssm.dto;

/**
 * A media server connected to the PA, as listed by the PA API
 */
public class ConnectedMediaServerInfo {
    /**
     * int fields default to 0, so an id or port that was never set reads as 0 and can't be told
     * apart from a real 0.
     */
    private int id;
    private String name;
    /**
     * Status and version are plain text with no fixed set of values enforced here.
     */
    private String status;
    private String version;
    private String ip;
    private int httpPort;
    private int httpsPort;
    private int ssmPort;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public void setHttpsPort(int httpsPort) {
        this.httpsPort = httpsPort;
    }

    public int getSsmPort() {
        return ssmPort;
    }

    public void setSsmPort(int ssmPort) {
        this.ssmPort = ssmPort;
    }
}
