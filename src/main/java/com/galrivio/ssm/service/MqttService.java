/*
 * Wraps one Paho MQTT client that is created and connected lazily, keeps the set of subscribed
 * topics, and holds the most recent received messages for each topic in memory. Public operations
 * that talk to the broker first validate their topic, then call ensureConnected, which connects if
 * needed and re-subscribes every tracked topic. Client creation, connection, subscribe,
 * unsubscribe and shutdown run under lifecycleLock, while each per-topic message deque is guarded
 * by its own monitor. Startup connects and applies the configured subscriptions when MQTT is
 * enabled, and shutdown disconnects and closes the client.
 */
package com.galrivio.ssm.service;

import com.galrivio.ssm.mqtt.MqttClientProperties;
import com.galrivio.ssm.mqtt.MqttMessageRecord;
import com.galrivio.ssm.util.MqttTopics;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MqttService implements IMqttService {

    private static final Logger logger = LoggerFactory.getLogger(MqttService.class);

    private final MqttClientProperties properties;
    /**
     * Topics whose subscription succeeded; ensureConnected replays them after each connect.
     */
    private final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
    /**
     * Received messages keyed by the exact topic they arrived on, each deque ordered oldest first
     * and trimmed in onMessage; entries are not removed on unsubscribe.
     */
    private final ConcurrentHashMap<String, Deque<MqttMessageRecord>> messageStore = new ConcurrentHashMap<>();
    /**
     * Serializes client creation, connect, subscribe, unsubscribe and shutdown so two threads
     * never connect the same client at once.
     */
    private final Object lifecycleLock = new Object();

    /**
     * Created on the first ensureConnected and then reused across reconnects; stays null while
     * MQTT is disabled.
     */
    private MqttClient client;

    public MqttService(MqttClientProperties properties) {
        this.properties = properties;
    }

    @PostConstruct
    public void init() {
        // When disabled nothing connects here, and later publish, subscribe and unsubscribe calls
        // fail with IllegalStateException from ensureConnected.
        if (!properties.isEnabled()) {
            logger.info("MQTT is disabled via ssm.mqtt.enabled=false");
            return;
        }

        // A failed connection is only logged so the application still starts; the next call that
        // needs the broker tries to connect again.
        try {
            ensureConnected();
            for (String topic : normalizeStartupTopics()) {
                // Each startup topic is tried on its own, so one rejected topic does not stop the
                // rest; subscribe's own ensureConnected returns at once because the client is
                // already connected.
                try {
                    subscribe(topic, null);
                    logger.info("MQTT startup subscription active: {}", topic);
                } catch (Exception e) {
                    logger.warn("MQTT startup subscribe failed for topic {}: {}", topic, e.getMessage());
                }
            }
            logger.info("MQTT connected to {}", properties.getBrokerUri());
        } catch (Exception e) {
            logger.warn("MQTT startup connection failed: {}", e.getMessage());
        }
    }

    @PreDestroy
    public void shutdown() {
        synchronized (lifecycleLock) {
            if (client != null) {
                try {
                    // Disconnect only when connected, then close; any exception ends the cleanup
                    // and is logged at debug level without being rethrown.
                    if (client.isConnected()) {
                        client.disconnect();
                    }
                    client.close();
                } catch (Exception e) {
                    logger.debug("MQTT shutdown cleanup issue: {}", e.getMessage());
                }
            }
        }
    }

    @Override
    public void publish(String topic, String payload, Integer qos, boolean retained) throws Exception {
        // The topic is checked before ensureConnected, so a blank topic fails without touching the
        // broker.
        validateTopic(topic);
        ensureConnected();

        int qosToUse = normalizeQos(qos);
        // A null payload is sent as an empty message; text is encoded as UTF-8.
        MqttMessage message = new MqttMessage((payload == null ? "" : payload).getBytes(StandardCharsets.UTF_8));
        message.setQos(qosToUse);
        message.setRetained(retained);
        client.publish(topic, message);
    }

    @Override
    public void subscribe(String topic, Integer qos) throws Exception {
        validateTopic(topic);
        ensureConnected();

        int qosToUse = normalizeQos(qos);
        // Routes deliveries for this subscription into onMessage, which stores them under the
        // topic they actually arrived on.
        IMqttMessageListener listener = (receivedTopic, message) -> onMessage(receivedTopic, message);

        synchronized (lifecycleLock) {
            // An already tracked topic returns without calling the broker, so a repeated subscribe
            // with another QoS keeps the first subscription.
            if (subscriptions.contains(topic)) {
                return;
            }
            client.subscribe(topic, qosToUse, listener);
            // Added only after client.subscribe returns, so a topic the broker refused is not
            // replayed on reconnect.
            subscriptions.add(topic);
        }
    }

    @Override
    public void unsubscribe(String topic) throws Exception {
        validateTopic(topic);
        ensureConnected();

        synchronized (lifecycleLock) {
            client.unsubscribe(topic);
            // Removed only after the broker call succeeds; if it throws, the topic stays tracked
            // and ensureConnected would subscribe it again after a reconnect.
            subscriptions.remove(topic);
        }
    }

    @Override
    public List<MqttMessageRecord> getMessages(String topic) {
        if (topic == null || topic.isBlank()) {
            return Collections.emptyList();
        }
        // Lookup is by exact topic string, so messages from a wildcard subscription are found
        // under the concrete topic names they arrived on.
        Deque<MqttMessageRecord> q = messageStore.get(topic);
        if (q == null) {
            return Collections.emptyList();
        }
        // Copies under the deque's own lock so the caller gets a stable snapshot, oldest first,
        // while onMessage keeps appending.
        synchronized (q) {
            return new ArrayList<>(q);
        }
    }

    @Override
    public Set<String> getSubscriptions() {
        // Read-only view over the live set, so it reflects later subscribe and unsubscribe calls.
        return Collections.unmodifiableSet(subscriptions);
    }

    @Override
    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    @Override
    public String getBrokerUri() {
        return properties.getBrokerUri();
    }

    private void onMessage(String topic, MqttMessage message) {
        String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
        // Only messages on the OIDC topic, matched case-insensitively, have their payload logged
        // at info level.
        if (topic != null && topic.equalsIgnoreCase(MqttTopics.OIDC)) {
            logger.info("Received MQTT message on topic {}: {}", topic, payload);
        }
        MqttMessageRecord record = new MqttMessageRecord(
                topic,
                payload,
                message.getQos(),
                message.isRetained(),
                System.currentTimeMillis()
        );

        // Keep only the newest messages per topic
        Deque<MqttMessageRecord> queue = messageStore.computeIfAbsent(topic, t -> new ArrayDeque<>());
        // Example with a limit of 3: the fourth message is appended, the size becomes 4, and the
        // oldest is removed to bring it back to 3; a limit of 0 or less leaves the deque empty
        // after each message.
        synchronized (queue) {
            queue.addLast(record);
            while (queue.size() > properties.getMaxMessagesPerTopic()) {
                queue.removeFirst();
            }
        }
    }

    private void ensureConnected() throws MqttException {
        if (!properties.isEnabled()) {
            throw new IllegalStateException("MQTT is disabled");
        }

        synchronized (lifecycleLock) {
            if (client != null && client.isConnected()) {
                return;
            }

            // The same client object is kept after a disconnect and connected again with freshly
            // built options.
            if (client == null) {
                client = new MqttClient(properties.getBrokerUri(), properties.getClientId(), new MemoryPersistence());
            }

            MqttConnectOptions opts = new MqttConnectOptions();
            opts.setCleanSession(properties.isCleanSession());
            opts.setConnectionTimeout(properties.getConnectionTimeoutSeconds());
            opts.setKeepAliveInterval(properties.getKeepAliveSeconds());

            // User name and password are set only when non-blank, so blank values connect without
            // them.
            if (properties.getUsername() != null && !properties.getUsername().isBlank()) {
                opts.setUserName(properties.getUsername());
            }
            if (properties.getPassword() != null && !properties.getPassword().isBlank()) {
                opts.setPassword(properties.getPassword().toCharArray());
            }

            client.connect(opts);
            // Restore existing subscriptions after (re)connecting
            for (String topic : subscriptions) {
                // Replays every tracked topic with the configured default QoS, not the QoS passed
                // when it was first subscribed.
                client.subscribe(topic, properties.getQos(), (receivedTopic, message) -> onMessage(receivedTopic, message));
            }
        }
    }

    private int normalizeQos(Integer qos) {
        // A null QoS takes the configured default, which is range-checked too; for example 3 or -1
        // throws IllegalArgumentException.
        int q = (qos == null) ? properties.getQos() : qos;
        if (q < 0 || q > 2) {
            throw new IllegalArgumentException("QoS must be 0, 1, or 2");
        }
        return q;
    }

    private void validateTopic(String topic) {
        if (topic == null || topic.isBlank()) {
            throw new IllegalArgumentException("Topic must not be blank");
        }
    }

    /**
     * Trims entries, drops null or empty ones and removes duplicates in first-seen order; for
     * example [" a ", "a", "", null, "b"] becomes ["a", "b"].
     */
    private List<String> normalizeStartupTopics() {
        List<String> configured = properties.getStartupSubscriptions();
        if (configured == null || configured.isEmpty()) {
            return Collections.emptyList();
        }

        Set<String> unique = new LinkedHashSet<>();
        for (String t : configured) {
            if (t != null) {
                String trimmed = t.trim();
                if (!trimmed.isEmpty()) {
                    unique.add(trimmed);
                }
            }
        }
        return new ArrayList<>(unique);
    }
}
