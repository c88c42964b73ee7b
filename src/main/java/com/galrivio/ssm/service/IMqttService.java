/*
 * Contract for an MQTT client facade: publish, subscribe and unsubscribe by topic, read the
 * messages stored per topic, and report tracked subscriptions, connection state and broker URI.
 */
package com.galrivio.ssm.service;

import com.galrivio.ssm.mqtt.MqttMessageRecord;

import java.util.List;
import java.util.Set;

public interface IMqttService {

    void publish(String topic, String payload, Integer qos, boolean retained) throws Exception;

    void subscribe(String topic, Integer qos) throws Exception;

    void unsubscribe(String topic) throws Exception;

    List<MqttMessageRecord> getMessages(String topic);

    Set<String> getSubscriptions();

    boolean isConnected();

    String getBrokerUri();
}
