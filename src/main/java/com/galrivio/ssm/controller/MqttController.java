/*
 * Exposes the MQTT client service under /api/mqtt, and most handlers pass request fields straight
 * to IMqttService. Adding a startup subscription is the one multi-step flow. It merges the topic
 * into the MqttClientProperties list, persists the joined list through
 * ISsmPropertiesUpdateService, and only after that succeeds updates the in-memory list and
 * subscribes. An IllegalArgumentException or IllegalStateException thrown by any handler here
 * becomes a 400; other exceptions go to Spring's default handling.
 */
package com.galrivio.ssm.controller;

import com.galrivio.ssm.dto.SsmPropertiesUpdateRequest;
import com.galrivio.ssm.dto.SsmPropertiesUpdateResponse;
import com.galrivio.ssm.mqtt.MqttActionResponse;
import com.galrivio.ssm.mqtt.MqttAddTopicRequest;
import com.galrivio.ssm.mqtt.MqttClientProperties;
import com.galrivio.ssm.mqtt.MqttMessageRecord;
import com.galrivio.ssm.mqtt.MqttPublishRequest;
import com.galrivio.ssm.mqtt.MqttStatusResponse;
import com.galrivio.ssm.mqtt.MqttSubscribeRequest;
import com.galrivio.ssm.service.IMqttService;
import com.galrivio.ssm.service.ISsmPropertiesUpdateService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin(origins = "*")
@RestController
@RequestMapping("/api/mqtt")
public class MqttController {
    private final IMqttService mqttService;
    private final MqttClientProperties properties;
    private final ISsmPropertiesUpdateService ssmPropertiesUpdateService;

    public MqttController(IMqttService mqttService, MqttClientProperties properties,
                          ISsmPropertiesUpdateService ssmPropertiesUpdateService) {
        this.mqttService = mqttService;
        this.properties = properties;
        this.ssmPropertiesUpdateService = ssmPropertiesUpdateService;
    }

    @GetMapping("/status")
    public ResponseEntity<MqttStatusResponse> status() {
        // The enabled flag comes from configuration, while connected and the broker URI come from
        // the service at call time, so they are read independently.
        return ResponseEntity.ok(new MqttStatusResponse(
                properties.isEnabled(),
                mqttService.isConnected(),
                mqttService.getBrokerUri()
        ));
    }

    @PostMapping("/publish")
    public ResponseEntity<MqttActionResponse> publish(@RequestBody MqttPublishRequest request) throws Exception {
        // Fields pass through unchecked. If the service throws IllegalArgumentException or
        // IllegalStateException, handleBadRequest turns it into a 400.
        mqttService.publish(request.getTopic(), request.getPayload(), request.getQos(), request.isRetained());
        return ResponseEntity.ok(new MqttActionResponse(true, "Published to topic: " + request.getTopic()));
    }

    @PostMapping("/subscribe")
    public ResponseEntity<MqttActionResponse> subscribe(@RequestBody MqttSubscribeRequest request) throws Exception {
        mqttService.subscribe(request.getTopic(), request.getQos());
        return ResponseEntity.ok(new MqttActionResponse(true, "Subscribed: " + request.getTopic()));
    }

    @PostMapping("/unsubscribe")
    public ResponseEntity<MqttActionResponse> unsubscribe(@RequestBody MqttSubscribeRequest request) throws Exception {
        // Only the topic is used, and the qos field of the shared request type is ignored here.
        mqttService.unsubscribe(request.getTopic());
        return ResponseEntity.ok(new MqttActionResponse(true, "Unsubscribed: " + request.getTopic()));
    }

    @GetMapping("/subscriptions")
    public ResponseEntity<Set<String>> subscriptions() {
        return ResponseEntity.ok(mqttService.getSubscriptions());
    }

    @GetMapping("/messages")
    public ResponseEntity<List<MqttMessageRecord>> messages(@RequestParam("topic") String topic) {
        // The topic query parameter is required, so Spring rejects a call without it with 400
        // before this method runs.
        return ResponseEntity.ok(mqttService.getMessages(topic));
    }

    /**
     * Add a topic to startup-subscriptions (persisted via the properties update service)
     * and immediately subscribe to it.
     */
    @PostMapping("/subscriptions/add")
    public ResponseEntity<MqttActionResponse> addAndPersistSubscription(@RequestBody MqttAddTopicRequest request) throws Exception {
        // Rejects a null body, a null topic or a whitespace-only topic. Because the exception is
        // thrown inside this controller, handleBadRequest answers it as a 400.
        if (request == null || request.getTopic() == null || request.getTopic().isBlank()) {
            throw new IllegalArgumentException("Topic must not be blank");
        }
        String topic = request.getTopic().trim();

        // Merge current in-memory startup-subscriptions with the new topic (no duplicates, order preserved).
        Set<String> merged = new LinkedHashSet<>();
        // Existing entries are trimmed, and null or blank ones are dropped, so the saved value
        // comes out normalized. For example, [" a ", "", "b"] plus "c" becomes "a,b,c", while
        // adding "a" again leaves "a,b", because the set keeps the first insertion.
        if (properties.getStartupSubscriptions() != null) {
            for (String t : properties.getStartupSubscriptions()) {
                if (t != null && !t.trim().isEmpty()) {
                    merged.add(t.trim());
                }
            }
        }
        merged.add(topic);
        // Joined with commas and no spaces, which is the single string written to
        // ssm.mqtt.startup-subscriptions.
        String value = String.join(",", merged);

        SsmPropertiesUpdateRequest updateRequest = new SsmPropertiesUpdateRequest();
        Map<String, String> propertyMap = new LinkedHashMap<>();
        propertyMap.put("ssm.mqtt.startup-subscriptions", value);
        updateRequest.setProperties(propertyMap);
        // No restart is requested, because the topic takes effect through the direct subscribe
        // below.
        updateRequest.setRestartAfterUpdate(false);

        SsmPropertiesUpdateResponse resp = ssmPropertiesUpdateService.updateProperties(updateRequest);
        // On failure, neither the in-memory list nor the live subscriptions change, and the
        // service's message goes back in a 400.
        if (!resp.isSuccess()) {
            return ResponseEntity.badRequest().body(new MqttActionResponse(false, resp.getMessage()));
        }

        // Also update the in-memory list so getters reflect it immediately,
        // and subscribe to the new topic now.
        properties.setStartupSubscriptions(new ArrayList<>(merged));
        // This runs after persisting, so if subscribe throws, the topic is already saved and
        // listed in memory but not subscribed.
        mqttService.subscribe(topic, request.getQos());

        return ResponseEntity.ok(new MqttActionResponse(true, "Added and subscribed topic: " + topic));
    }

    @ExceptionHandler({IllegalArgumentException.class, IllegalStateException.class})
    public ResponseEntity<Map<String, String>> handleBadRequest(RuntimeException e) {
        return ResponseEntity.badRequest().body(Map.of(
                "error", "Bad Request",
                "message", e.getMessage()
        ));
    }
}
