package com.galrivio.ssm.mqtt;

/**
 * Request to subscribe to or unsubscribe from a topic; a null qos takes the configured default
 */
public class MqttSubscribeRequest {
    private String topic;
    private Integer qos;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public Integer getQos() {
        return qos;
    }

    public void setQos(Integer qos) {
        this.qos = qos;
    }
}
