/*
 * Immutable result of an MQTT publish, subscribe or unsubscribe: a success flag and a message.
 */
package com.galrivio.ssm.mqtt;

/**
 * Result of an MQTT publish, subscribe or unsubscribe
 */
public class MqttActionResponse {
    private final boolean success;
    private final String message;

    public MqttActionResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
