package com.galrivio.ssm.controller;

import com.galrivio.ssm.service.IAuditLogService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST Controller for audit log operations.
 * Provides endpoints to retrieve audit log entries with the user, action details
 * and backup id of each recorded operation.
 */
@RestController
@RequestMapping("/api/audit")
@CrossOrigin(origins = "*")
public class AuditLogController {

    @Autowired
    private IAuditLogService auditLogService;

    /**
     * Get audit log entries, newest first, optionally filtered by application id.
     */
    @GetMapping("/logs")
    public ResponseEntity<List<AuditLogEntry>> getAuditLogs(@RequestParam(defaultValue = "50") int limit,
                                                             @RequestParam(required = false) String applicationId) {
        try {
            // Get the audit log file path
            String auditLogPath = auditLogService.getAuditLogFilePath();
            File auditLogFile = new File(auditLogPath);

            // A missing audit file is reported as an empty list rather than an error.
            if (!auditLogFile.exists()) {
                return ResponseEntity.ok(new ArrayList<>());
            }

            List<AuditLogEntry> logs = new ArrayList<>();

            try (BufferedReader reader = new BufferedReader(new FileReader(auditLogFile))) {
                String line;

                // Read all lines and parse them
                while ((line = reader.readLine()) != null) {
                    AuditLogEntry entry = parseAuditLogLine(line);
                    // Filtering is a substring match on details, not an exact id match. A null
                    // applicationId keeps every parsed entry.
                    if (entry != null && (applicationId == null || entry.getDetails().contains(applicationId))) {
                        logs.add(entry);
                    }
                }
            }

            // Sort by timestamp (newest first) and limit results
            return ResponseEntity.ok(logs.stream()
                    .sorted((a, b) -> b.getTimestamp().compareTo(a.getTimestamp()))
                    .limit(limit)
                    .collect(Collectors.toList()));

        } catch (IOException e) {
            // Read failures yield a 500 with an empty body.
            return ResponseEntity.internalServerError().build();
        }
    }

    /**
     * Get the most recent audit log entries across all applications.
     */
    @GetMapping("/logs/recent")
    public ResponseEntity<List<AuditLogEntry>> getRecentAuditLogs(@RequestParam(defaultValue = "10") int limit) {
        // Same as the main endpoint without a filter, but with a default of 10 entries instead of
        // 50.
        return getAuditLogs(limit, null);
    }

    /**
     * Parse a single audit log line.
     */
    private AuditLogEntry parseAuditLogLine(String line) {
        try {
            // Expected format: "yyyy-MM-dd HH:mm:ss - user=<user> | <details> | backupId=<id or none>"
            String[] parts = line.split(" - ", 2);
            if (parts.length < 2) {
                return null;
            }

            // Parse timestamp (first 19 characters)
            String timestampStr = parts[0].substring(0, 19);
            LocalDateTime timestamp = LocalDateTime.parse(timestampStr, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

            // Parse content (should start with user=)
            String content = parts[1];

            // Split by | to get individual fields
            String[] fields = content.split(" \\| ");
            String user = "unknown";
            // With only one field, details keeps the whole content, including the "user=" part.
            String details = content;  // fallback to full content
            String backupId = null;

            // The user field is only taken when it has the user= prefix
            if (fields.length >= 1) {
                String userField = fields[0];
                if (userField.startsWith("user=")) {
                    // Skips the five characters of "user=". For example, "user=admin" gives
                    // "admin".
                    user = userField.substring(5);
                }
            }

            // The second field holds the details
            if (fields.length >= 2) {
                details = fields[1];
            }

            // Check for backupId field (when present)
            if (fields.length >= 3) {
                String backupField = fields[2];
                if (backupField.startsWith("backupId=")) {
                    // Skips the nine characters of "backupId=". The literal "none" is mapped to
                    // null.
                    backupId = backupField.substring(9);
                    if ("none".equals(backupId)) {
                        backupId = null;
                    }
                }
            }

            return new AuditLogEntry(timestamp, user, details, backupId);

        } catch (Exception e) {
            // If parsing fails, return a simple entry with the raw line
            return new AuditLogEntry(LocalDateTime.now(), "unknown", line, null);
        }
    }

    /**
     * Audit log entry model.
     */
    public static class AuditLogEntry {
        private LocalDateTime timestamp;
        private String user;
        private String details;
        private String backupId;

        public AuditLogEntry(LocalDateTime timestamp, String user, String details, String backupId) {
            this.timestamp = timestamp;
            this.user = user;
            this.details = details;
            this.backupId = backupId;
        }

        public LocalDateTime getTimestamp() { return timestamp; }
        public String getUser() { return user; }
        public String getDetails() { return details; }
        public String getBackupId() { return backupId; }
        public void setTimestamp(LocalDateTime timestamp) { this.timestamp = timestamp; }
        public void setUser(String user) { this.user = user; }
        public void setDetails(String details) { this.details = details; }
        public void setBackupId(String backupId) { this.backupId = backupId; }
    }
}
