/*
 * Exposes one multipart endpoint that reads an uploaded SQL file as UTF-8 text and encrypts it
 * with RSAStringEncryptor. It strips all whitespace from the result and returns it as a text/plain
 * attachment named after the upload, with the last extension replaced by .enc. Any failure is
 * logged and returned as a 500 whose plain-text body carries the exception message.
 */
package com.galrivio.ssm.controller;

import com.galrivio.ap.encryptor.core.RSAStringEncryptor;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/sql")
public class SqlEncryptionController {

    private static final Logger logger = LoggerFactory.getLogger(SqlEncryptionController.class);

    private static final String PUBLIC_KEY_PATH = "key";

    /**
     * Encrypts an uploaded SQL file with RSAStringEncryptor and returns the result as a text attachment.
     */
    @PostMapping(value = "/encrypt", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ResponseEntity<byte[]> encryptSql(@RequestParam("sqlFile") MultipartFile sqlFile) {
        try {
            // A null original filename falls back to commands.sql, so the download is then named
            // commands.enc.
            String originalFilename = sqlFile.getOriginalFilename() != null
                    ? sqlFile.getOriginalFilename()
                    : "commands.sql";

            String baseName = originalFilename;
            // Only the last extension is dropped, and only when the dot is not the first
            // character. For example, report.v2.sql becomes report.v2.enc, while .sql and README
            // keep their full names and give .sql.enc and README.enc.
            int dot = baseName.lastIndexOf('.');
            if (dot > 0) {
                baseName = baseName.substring(0, dot);
            }

            // Read raw SQL text
            String content = new String(sqlFile.getBytes(), StandardCharsets.UTF_8);

            logger.info("SQL Encryption: Using public key at {}", PUBLIC_KEY_PATH);

            RSAStringEncryptor encryptor = new RSAStringEncryptor();
            // The whole file is encrypted in one call, so its full text is held in memory as a
            // single String.
            String encrypted = encryptor.rsaEncrypt(content);

            // Single-line output with all whitespace removed
            encrypted = encrypted.replaceAll("\\s+", "");

            byte[] body = encrypted.getBytes(StandardCharsets.UTF_8);
            String outName = baseName + ".enc";

            return ResponseEntity
                    .ok()
                    .contentType(MediaType.TEXT_PLAIN)
                    .header(HttpHeaders.CONTENT_DISPOSITION,
                            "attachment; filename=\"" + outName + "\"")
                    .body(body);

        } catch (Exception e) {
            logger.error("Failed to encrypt SQL file: {}", e.getMessage(), e);
            // The error body is plain text, not an encrypted payload, so a client tells the two
            // apart by the status code.
            return ResponseEntity.internalServerError()
                    .contentType(MediaType.TEXT_PLAIN)
                    .body(("Encryption failed: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }
}
