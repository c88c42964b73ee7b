/*
 * Starts the whole Spring Boot application on a random port and gives subclasses an authenticated
 * client through api(). The helpers fit together: file() makes a named upload part, form() turns
 * name-value pairs into a multipart entity, and post() sends a body with credentials and reads the
 * reply as a Map. zip() builds archives in memory. keytool() and serviceState() reach outside
 * HTTP, to the JDK tool and to the state files under stub-services.
 */
package com.galrivio.ssm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The started program on a random port, called with the configured user; helpers for uploads.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ApiTestBase {

    @Autowired
    private TestRestTemplate anonymous;

    protected TestRestTemplate api() {
        // withBasicAuth returns a new template on each call, which leaves the injected one without
        // credentials.
        return anonymous.withBasicAuth("admin", "ssmadmin");
    }

    /** A file part of a multipart form. */
    protected static ByteArrayResource file(String name, byte[] content) {
        // Overriding getFilename makes Spring's multipart writer send this resource as a file part
        // with that name, which the server then receives as the original filename.
        return new ByteArrayResource(content) {
            @Override
            public String getFilename() {
                return name;
            }
        };
    }

    protected static ByteArrayResource file(String name, String content) {
        return file(name, content.getBytes(StandardCharsets.UTF_8));
    }

    /** Form parts as name, value pairs; a name may repeat. */
    protected static HttpEntity<MultiValueMap<String, Object>> form(Object... namesAndValues) {
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        // Arguments are read in pairs, so form("a", x, "b", y) gives a=x and b=y. A name that is
        // not a String throws ClassCastException, and an odd count runs past the end of the array.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // add, not set, keeps every value for a repeated name, in call order.
            parts.add((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return new HttpEntity<>(parts, headers);
    }

    protected ResponseEntity<Map> post(String path, Object body) {
        return api().postForEntity(path, body, Map.class);
    }

    /** A zip of the given entry names and texts. */
    protected static byte[] zip(Map<String, String> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is closed before toByteArray so that the zip's central directory is written.
        // Entries follow the map's iteration order.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, String> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** Writes the file, making its folders. */
    protected static Path write(Path file, String content) throws IOException {
        // The path must contain a parent folder, which is created if it is missing.
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

    /** Runs the JDK's keytool with the given arguments. */
    protected static void keytool(String... args) throws Exception {
        // keytool is taken from the running JDK's java.home, so it matches the JVM the tests run
        // on.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        // inheritIO sends keytool's output to the test console; any nonzero exit fails the calling
        // test.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + command);
        }
    }

    protected static String read(Path path) throws IOException {
        return Files.readString(path, StandardCharsets.UTF_8);
    }

    /** The stand-in service manager's state word for a service, or null when it has none. */
    protected static String serviceState(String name) throws IOException {
        Path state = Path.of("stub-services", name);
        // The service's state is the first line of its file under stub-services; if there is no
        // file, the result is null.
        return Files.exists(state) ? Files.readAllLines(state).get(0) : null;
    }
}
