/*
 * Runs the application's main class in a separate JVM that uses the test's class path, its own
 * working folder, extra environment variables, arguments and a free port. start launches the
 * process, sends its output to child.log, and then polls /api/about until any answer arrives; the
 * returned object wraps a basic-auth TestRestTemplate that reuses the probe's HttpClient. log,
 * exitCode and close act on that process, and callers open it with try-with-resources so that
 * close stops it.
 */
package com.galrivio.ssm;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.client.JdkClientHttpRequestFactory;

/**
 * The program started as a child process in its own working folder, with its own environment
 * (install folders) and arguments; for jobs that read the environment or end the process.
 */
final class ChildProgram implements AutoCloseable {

    final Process process;
    final Path workDir;
    final TestRestTemplate api;
    final int port;

    private ChildProgram(Process process, Path workDir, int port, boolean https, HttpClient client, String user, String password) {
        this.process = process;
        this.workDir = workDir;
        this.port = port;
        // The scheme follows the https flag, and the same HttpClient as the start probe is used,
        // so API calls get the same TLS settings.
        this.api = new TestRestTemplate(new RestTemplateBuilder().rootUri((https ? "https" : "http") + "://localhost:" + port)
                .requestFactory(() -> new JdkClientHttpRequestFactory(client))).withBasicAuth(user, password);
    }

    /**
     * Returns the value of the first argument of the form name=value, or the default; for example
     * "--ssm.security.username=bob" yields "bob". The substring skips the name and the equals
     * sign.
     */
    private static String arg(String[] args, String name, String otherwise) {
        return List.of(args).stream().filter(a -> a.startsWith(name + "=")).map(a -> a.substring(name.length() + 1))
                .findFirst().orElse(otherwise);
    }

    static ChildProgram start(Path workDir, Map<String, String> env, String... args) throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port; the socket is closed right away so that the
        // child can bind to it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), SSMApplication.class.getName(),
                "--server.port=" + port));
        // Caller arguments follow --server.port on the command line.
        command.addAll(List.of(args));
        Files.createDirectories(workDir);
        ProcessBuilder pb = new ProcessBuilder(command).directory(workDir.toFile())
                .redirectErrorStream(true).redirectOutput(workDir.resolve("child.log").toFile());
        pb.environment().putAll(env);
        // Any answer means it started; HTTPS (a child with its own keystore) is trusted as it is
        boolean https = !arg(args, "--server.ssl.key-store", "").isEmpty();
        SSLContext trustAll = SSLContext.getInstance("TLS");
        // All three methods have empty bodies, so the client accepts whatever certificate chain
        // the child presents.
        trustAll.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        HttpClient client = HttpClient.newBuilder().sslContext(trustAll).build();
        // Credentials come from the same arguments the child receives, or admin and ssmadmin when
        // none are given.
        ChildProgram child = new ChildProgram(pb.start(), workDir, port, https, client,
                arg(args, "--ssm.security.username", "admin"), arg(args, "--ssm.security.password", "ssmadmin"));
        HttpRequest about = HttpRequest.newBuilder(URI.create((https ? "https" : "http") + "://localhost:" + port + "/api/about")).build();
        long deadline = System.nanoTime() + Duration.ofSeconds(90).toNanos();
        // The loop ends at the 90-second deadline or when the process dies. Any HTTP response,
        // whatever its status, counts as started, because send throws IOException only when no
        // response arrives.
        while (System.nanoTime() < deadline && child.process.isAlive()) {
            try {
                client.send(about, HttpResponse.BodyHandlers.discarding());
                return child;
            } catch (IOException notYet) {
                // not listening yet
            }
            Thread.sleep(300);
        }
        // The process is stopped before the exception is thrown, and the exception message carries
        // the child's output.
        child.close();
        throw new IllegalStateException("Child program did not start:\n" + child.log());
    }

    String log() throws IOException {
        return Files.readString(workDir.resolve("child.log"));
    }

    /** The exit code, or null when the process still runs after the given time. */
    Integer exitCode(int seconds) throws InterruptedException {
        return process.waitFor(seconds, TimeUnit.SECONDS) ? process.exitValue() : null;
    }

    @Override
    public void close() throws InterruptedException {
        // destroy asks the process to end; destroyForcibly is used only if it is still running
        // after 20 seconds.
        process.destroy();
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}
