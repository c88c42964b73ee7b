/*
 * Request to publish a message on a topic, with optional QoS and a retained flag.
 */
package com.galrivio.ssm.mqtt;

/**
 * Request to publish a message; a null qos takes the configured default
 */
public class MqttPublishRequest {
    private String topic;
    private String payload;
    /**
     * An Integer so it can be null, which, per the class comment, means the configured default
     * QoS.
     */
    private Integer qos;
    /**
     * A primitive, so messages are not retained unless the request asks for it.
     */
    private boolean retained;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public Integer getQos() {
        return qos;
    }

    public void setQos(Integer qos) {
        this.qos = qos;
    }

    public boolean isRetained() {
        return retained;
    }

    public void setRetained(boolean retained) {
        this.retained = retained;
    }
}
