/*
 * Serves GET /api/about with a snapshot of the running instance: configured version strings,
 * optional build time, JVM and OS system properties, JVM uptime, and identity and capability data
 * from HostEnvironment. Each request builds a fresh AboutInfo. When HostEnvironment reports no
 * identity or no capabilities, the matching fields stay unset and the response is still 200.
 */
package com.galrivio.ssm.controller;

import com.galrivio.ssm.dto.AboutInfo;
import com.galrivio.ssm.util.HostEnvironment;
import com.galrivio.ssm.util.SsmCapabilities;
import com.galrivio.ssm.util.SsmIdentity;

import java.lang.management.ManagementFactory;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.info.BuildProperties;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class AboutController {

    private static final Logger logger = LoggerFactory.getLogger(AboutController.class);

    @Value("${ssm.application.version:unknown}")
    private String version;

    @Value("${ssm.application.compatible-with:unknown}")
    private String compatibleWith;

    /**
     * The empty default keeps startup from failing when the property is absent; features then
     * becomes an empty string.
     */
    @Value("${ssm.application.added.features:}")
    private String features;

    /**
     * Optional injection, so buildProperties is null when no BuildProperties bean exists; the
     * build time then reads "N/A".
     */
    @Autowired(required = false)
    private BuildProperties buildProperties;

    @Autowired
    private HostEnvironment hostEnv;

    @GetMapping("/about")
    public ResponseEntity<AboutInfo> about() {
        AboutInfo info = new AboutInfo();
        info.setVersion(version);
        info.setCompatibleWith(compatibleWith);
        info.setFeatures(features);
        info.setBuildTime(buildProperties != null ? buildProperties.getTime().toString() : "N/A");
        info.setJavaVersion(System.getProperty("java.version"));
        info.setOsName(System.getProperty("os.name") + " " + System.getProperty("os.version"));
        info.setOsArch(System.getProperty("os.arch"));
        // The runtime bean reports milliseconds since JVM start, which formatUptime turns into
        // readable text.
        info.setUptime(formatUptime(ManagementFactory.getRuntimeMXBean().getUptime()));

        // Identity and capability flags — only set when the host environment provides them
        SsmIdentity identity = hostEnv.getIdentity();
        if (identity != null) {
            info.setSsmIdentity(identity.getCode());
            info.setSsmTier(identity.getTier());
            info.setManagedProduct(identity.getLabel());
        } else {
            // Only a warning is logged here; the response still succeeds without identity fields.
            logger.warn("No SSM identity detected — PA_USER_INSTALL_DIR, MS_USER_INSTALL_DIR, " +
                    "and ENT_USER_INSTALL_DIR are all unset. Identity, capabilities, and managed-product " +
                    "fields will be absent from /api/about response.");
        }
        SsmCapabilities caps = hostEnv.getCapabilities();
        // When capabilities are null, both hasLocalMediaServer and the capability map are left
        // unset.
        if (caps != null) {
            info.setHasLocalMediaServer(caps.hasLocalMediaServer());

            // LinkedHashMap keeps insertion order, so the entries serialize in the order they are
            // put below.
            Map<String, Boolean> capMap = new LinkedHashMap<>();
            capMap.put("PA Components",        caps.canManagePaComponents());
            // Node-RED reads the same flag as PA Components, so the two entries always carry the
            // same value.
            capMap.put("Node-RED",             caps.canManagePaComponents());
            capMap.put("Enterprise",           caps.canManageEnterprise());
            capMap.put("Media Server",         caps.canManageMediaServer());
            capMap.put("Local MS",             caps.hasLocalMediaServer());
            capMap.put("MySQL Recovery",       caps.canRunMySQLRecovery());
            capMap.put("MQTT client config",   caps.supportsMqttConfig());
            capMap.put("InfluxDB",             caps.supportsInfluxDb());
            capMap.put("Artemis (MQTT broker)", caps.supportsArtemis());
            capMap.put("Certificates",         caps.supportsCertificateUpdates());
            info.setCapabilities(capMap);
        }

        return ResponseEntity.ok(info);
    }

    /**
     * Splits milliseconds into days, hours, minutes and seconds, dropping any sub-second
     * remainder. For example, 3,725,000 ms is 3725 s, which gives 0 d, 1 h, 2 m and 5 s, formatted
     * as "1h 2m 5s".
     */
    private String formatUptime(long millis) {
        long seconds = millis / 1000;
        long days    = seconds / 86400;
        long hours   = (seconds % 86400) / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs    = seconds % 60;

        StringBuilder sb = new StringBuilder();
        // Any zero day, hour or minute unit is skipped, including one in the middle, so 86,405 s
        // gives "1d 5s".
        if (days    > 0) sb.append(days).append("d ");
        if (hours   > 0) sb.append(hours).append("h ");
        if (minutes > 0) sb.append(minutes).append("m ");
        // Seconds are always appended, so an uptime under one second yields "0s" rather than an
        // empty string.
        sb.append(secs).append("s");
        return sb.toString();
    }
}
