/*
 * Names one target system for a proxied media-server update by name, IP and SSM port.
 */
package com.galrivio.ssm.dto;

/**
 * A target system of a proxied media-server update
 */
public class MsUpdateTargetRequest {
    private String name;
    private String ip;
    /**
     * An Integer, so a request may leave the port null; nothing here picks a default.
     */
    private Integer ssmPort;

    /**
     * The no-argument constructor lets a mapper create the object and fill it through the setters.
     */
    public MsUpdateTargetRequest() {
    }

    public MsUpdateTargetRequest(String name, String ip, Integer ssmPort) {
        this.name = name;
        this.ip = ip;
        this.ssmPort = ssmPort;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Integer getSsmPort() {
        return ssmPort;
    }

    public void setSsmPort(Integer ssmPort) {
        this.ssmPort = ssmPort;
    }
}
