package com.galrivio.ssm.util;

/**
 * MQTT topic names the service reacts to
 */
public final class MqttTopics {

    // Topic on which OIDC settings messages arrive
    public static final String OIDC = "ssm/oidc";

    private MqttTopics() {
    }
}
