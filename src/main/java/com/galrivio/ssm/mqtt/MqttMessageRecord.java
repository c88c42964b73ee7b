/*
 * Immutable record of one message received on a subscribed MQTT topic: the topic, payload text,
 * QoS, retained flag and a timestamp.
 */
package com.galrivio.ssm.mqtt;

/**
 * A message received on a subscribed MQTT topic
 */
public class MqttMessageRecord {
    private final String topic;
    /**
     * The payload is held as a String, so whoever builds the record decides how the message bytes
     * become text.
     */
    private final String payload;
    private final int qos;
    private final boolean retained;
    /**
     * A long timestamp; the class doesn't fix its unit or clock.
     */
    private final long timestamp;

    public MqttMessageRecord(String topic, String payload, int qos, boolean retained, long timestamp) {
        this.topic = topic;
        this.payload = payload;
        this.qos = qos;
        this.retained = retained;
        this.timestamp = timestamp;
    }

    public String getTopic() {
        return topic;
    }

    public String getPayload() {
        return payload;
    }

    public int getQos() {
        return qos;
    }

    public boolean isRetained() {
        return retained;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
