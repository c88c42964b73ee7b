package com.galrivio.ssm;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpStatus;

/**
 * The program started as a child process in its own working folder, with its own environment
 * (install folders) and arguments; for jobs that read the environment or end the process.
 */
final class ChildProgram implements AutoCloseable {

    final Process process;
    final Path workDir;
    final TestRestTemplate api;

    private ChildProgram(Process process, Path workDir, int port) {
        this.process = process;
        this.workDir = workDir;
        this.api = new TestRestTemplate(new RestTemplateBuilder().rootUri("http://localhost:" + port))
                .withBasicAuth("admin", "ssmadmin");
    }

    static ChildProgram start(Path workDir, Map<String, String> env, String... args) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), SSMApplication.class.getName(),
                "--server.port=" + port));
        command.addAll(List.of(args));
        Files.createDirectories(workDir);
        ProcessBuilder pb = new ProcessBuilder(command).directory(workDir.toFile())
                .redirectErrorStream(true).redirectOutput(workDir.resolve("child.log").toFile());
        pb.environment().putAll(env);
        ChildProgram child = new ChildProgram(pb.start(), workDir, port);
        long deadline = System.nanoTime() + Duration.ofSeconds(90).toNanos();
        while (System.nanoTime() < deadline && child.process.isAlive()) {
            try {
                if (child.api.getForEntity("/api/about", String.class).getStatusCode() == HttpStatus.OK) {
                    return child;
                }
            } catch (Exception notYet) {
                // not listening yet
            }
            Thread.sleep(300);
        }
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
        process.destroy();
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}
