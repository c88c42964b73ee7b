package com.galrivio.ssm.mqtt;

/**
 * Request to add a topic to the startup subscriptions and subscribe to it
 */
public class MqttAddTopicRequest {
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
