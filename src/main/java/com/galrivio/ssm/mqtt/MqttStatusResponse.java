/*
 * Immutable snapshot of the MQTT client's state: whether it is enabled, whether it is connected,
 * and the broker URI.
 */
package com.galrivio.ssm.mqtt;

/**
 * MQTT client status: enabled, connected and the broker it uses
 */
public class MqttStatusResponse {
    private final boolean enabled;
    /**
     * Enabled and connected are separate flags, so a client can be enabled but not connected.
     */
    private final boolean connected;
    private final String brokerUri;

    public MqttStatusResponse(boolean enabled, boolean connected, String brokerUri) {
        this.enabled = enabled;
        this.connected = connected;
        this.brokerUri = brokerUri;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getBrokerUri() {
        return brokerUri;
    }
}
