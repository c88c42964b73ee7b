/*
 * Binds the settings under ssm.mqtt.* for the MQTT client. As a @Component with
 * @ConfigurationProperties, Spring Boot creates one bean and fills each field from matching
 * properties, and the initial values below apply to any key that isn't set. The class only stores
 * settings; connecting and subscribing happen elsewhere.
 */
package com.galrivio.ssm.mqtt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * MQTT client settings (ssm.mqtt.*)
 */
@Component
@ConfigurationProperties(prefix = "ssm.mqtt")
public class MqttClientProperties {
    /**
     * false unless ssm.mqtt.enabled is set, so the client is off by default.
     */
    private boolean enabled;
    private String brokerUri = "tcp://localhost:1883";
    /**
     * Built once when the object is created, so unless a client id is configured each start uses a
     * new random id, such as "ssm-" followed by a fresh UUID.
     */
    private String clientId = "ssm-" + UUID.randomUUID();
    private String username;
    /**
     * Username and password are null by default and are returned by the getters as given.
     */
    private String password;
    /**
     * true by default.
     */
    private boolean cleanSession = true;
    /**
     * Both times are in whole seconds, as their names say, with defaults of 10 and 60; no range is
     * checked here.
     */
    private int connectionTimeoutSeconds = 10;
    private int keepAliveSeconds = 60;
    /**
     * Default QoS 1, which requests that use a null qos fall back to; values outside MQTT's 0..2
     * are not rejected here.
     */
    private int qos = 1;
    /**
     * 100 by default; this class only holds the number.
     */
    private int maxMessagesPerTopic = 100;
    /**
     * Starts as an empty, mutable list, so getStartupSubscriptions never returns null unless a
     * setter passes null.
     */
    private List<String> startupSubscriptions = new ArrayList<>();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getBrokerUri() {
        return brokerUri;
    }

    public void setBrokerUri(String brokerUri) {
        this.brokerUri = brokerUri;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isCleanSession() {
        return cleanSession;
    }

    public void setCleanSession(boolean cleanSession) {
        this.cleanSession = cleanSession;
    }

    public int getConnectionTimeoutSeconds() {
        return connectionTimeoutSeconds;
    }

    public void setConnectionTimeoutSeconds(int connectionTimeoutSeconds) {
        this.connectionTimeoutSeconds = connectionTimeoutSeconds;
    }

    public int getKeepAliveSeconds() {
        return keepAliveSeconds;
    }

    public void setKeepAliveSeconds(int keepAliveSeconds) {
        this.keepAliveSeconds = keepAliveSeconds;
    }

    public int getQos() {
        return qos;
    }

    public void setQos(int qos) {
        this.qos = qos;
    }

    public int getMaxMessagesPerTopic() {
        return maxMessagesPerTopic;
    }

    public void setMaxMessagesPerTopic(int maxMessagesPerTopic) {
        this.maxMessagesPerTopic = maxMessagesPerTopic;
    }

    public List<String> getStartupSubscriptions() {
        return startupSubscriptions;
    }

    public void setStartupSubscriptions(List<String> startupSubscriptions) {
        this.startupSubscriptions = startupSubscriptions;
    }
}
