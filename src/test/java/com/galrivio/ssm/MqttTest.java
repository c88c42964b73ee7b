/*
 * Drives the running program's MQTT endpoints against a broker on loopback. It checks the
 * connection status and the startup subscription, then subscribe, publish and unsubscribe with a
 * per-topic cap of two stored messages. It also adds a subscription that must be written to the
 * settings file and take effect. Messages arrive asynchronously, so reads go through a polling
 * helper that waits until enough have been stored.
 */
package com.galrivio.ssm;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpStatus;

/**
 * The MQTT client against the broker on loopback (mosquitto, started by .ci/run).
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "ssm.mqtt.enabled=true", "ssm.mqtt.broker-uri=tcp://127.0.0.1:1883",
        "ssm.mqtt.startup-subscriptions=ssm/test/startup", "ssm.mqtt.max-messages-per-topic=2"})
class MqttTest extends ApiTestBase {

    // Polls the topic's stored messages every 100 ms, up to 50 times (about 5 s), and stops once
    // at least count are present. It returns the last list read, which can be shorter than count
    // when time runs out, so the caller's assertion then fails showing what actually arrived.
    private List<Map<String, Object>> messages(String topic, int count) throws InterruptedException {
        List<Map<String, Object>> received = List.of();
        // The list starts empty, so the body runs at least once.
        for (int i = 0; i < 50 && received.size() < count; i++) {
            Thread.sleep(100);
            received = api().getForObject("/api/mqtt/messages?topic=" + topic, List.class);
        }
        return received;
    }

    @Test
    void connectsAtStartWithTheStartupSubscriptions() {
        assertThat(api().getForObject("/api/mqtt/status", Map.class)).containsEntry("enabled", true)
                .containsEntry("connected", true).containsEntry("brokerUri", "tcp://127.0.0.1:1883");
        assertThat(api().getForObject("/api/mqtt/subscriptions", List.class)).contains("ssm/test/startup");
    }

    @Test
    void keepsTheNewestMessagesPerTopicUpToTheMaximum() throws Exception {
        String topic = "ssm/test/kept";
        assertThat(post("/api/mqtt/subscribe", Map.of("topic", topic, "qos", 1)).getStatusCode()).isEqualTo(HttpStatus.OK);
        // Three payloads against max-messages-per-topic=2: the oldest, "one", must be dropped,
        // leaving "two" and "three" in arrival order.
        for (String payload : new String[] {"one", "two", "three"}) {
            assertThat(post("/api/mqtt/publish", Map.of("topic", topic, "payload", payload, "qos", 1)).getStatusCode())
                    .isEqualTo(HttpStatus.OK);
        }
        // Without this pause the poll could stop at "one" and "two", before "three" arrives and
        // evicts "one".
        Thread.sleep(300);
        assertThat(messages(topic, 2)).extracting("payload").containsExactly("two", "three");

        assertThat(post("/api/mqtt/unsubscribe", Map.of("topic", topic)).getStatusCode()).isEqualTo(HttpStatus.OK);
        // Unsubscribing also removes the topic from the subscriptions list.
        assertThat(api().getForObject("/api/mqtt/subscriptions", List.class)).doesNotContain(topic);
        // A QoS out of range is a harmless mistake, refused
        assertThat(post("/api/mqtt/publish", Map.of("topic", topic, "payload", "x", "qos", 3)).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void addedSubscriptionIsWrittenToTheSettingsAndActive() throws Exception {
        // The add endpoint writes into this file, so it is created empty when absent.
        Files.createDirectories(Path.of("config"));
        if (!Files.exists(Path.of("config/application.properties"))) {
            Files.writeString(Path.of("config/application.properties"), "");
        }
        // The new topic is appended after the startup one in the single "key = a,b" line.
        assertThat(post("/api/mqtt/subscriptions/add", Map.of("topic", "ssm/test/added")).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(read(Path.of("config/application.properties")))
                .contains("ssm.mqtt.startup-subscriptions = ssm/test/startup,ssm/test/added");
        post("/api/mqtt/publish", Map.of("topic", "ssm/test/added", "payload", "hello"));
        // Receiving "hello" shows the added subscription is active, not only written.
        assertThat(messages("ssm/test/added", 1)).extracting("payload").containsExactly("hello");
    }
}
