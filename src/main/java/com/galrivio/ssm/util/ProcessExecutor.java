/*
 * Starts the command under the shell and throws away its stderr. A daemon thread copies stdout
 * into a memory buffer while the caller waits up to the timeout. On a normal exit the result holds
 * the exit code and the captured text. On timeout the process is killed and the result has exit
 * code -1 with timedOut set. An interrupt also kills the process, restores the interrupt flag and
 * rethrows as an IOException. checkServiceStatus builds a service query and goes through the
 * default-timeout overload.
 */
package com.galrivio.ssm.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a command line through the host shell (cmd.exe on Windows, bash elsewhere) with a timeout.
 */
public final class ProcessExecutor {

    private static final Logger logger = LoggerFactory.getLogger(ProcessExecutor.class);

    /** Timeout for commands run without an explicit one. */
    private static final int DEFAULT_TIMEOUT_SECONDS = 60;

    private ProcessExecutor() {
    }

    public static ProcessResult executeCommand(String command, boolean isWindows) throws IOException {
        return executeCommand(command, isWindows, DEFAULT_TIMEOUT_SECONDS);
    }

    public static ProcessResult executeCommand(String command, boolean isWindows, int timeoutSeconds) throws IOException {
        // The timeout is checked before any process is started.
        ValidationUtils.validatePositiveTimeout(timeoutSeconds, "timeoutSeconds");
        logger.debug(Constants.LOG_COMMAND_EXECUTION, command);
        ProcessBuilder pb = isWindows
                ? new ProcessBuilder("cmd.exe", "/c", command)
                : new ProcessBuilder("bash", "-c", command);
        // Discarding stderr leaves stdout as the only pipe that has to be drained, so a single
        // reader thread is enough.
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process process = pb.start();

        // Read the output on its own thread so a full pipe cannot block the process.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                in.transferTo(buffer);
            } catch (IOException e) {
                logger.debug("Output of '{}' not fully read: {}", command, e.getMessage());
            }
        }, "process-output-reader");
        // As a daemon, a reader blocked on a pipe that is still open cannot keep the JVM alive.
        reader.setDaemon(true);
        reader.start();

        try {
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                logger.warn(Constants.LOG_COMMAND_TIMEOUT, timeoutSeconds, command);
                // After the kill, the reader gets at most one second to finish, so whatever output
                // came before the timeout is usually included, though it may be partial.
                reader.join(1000);
                return new ProcessResult(-1, buffer.toString(Charset.defaultCharset()), true);
            }
            // join returns after five seconds even if the reader is still copying, so output from
            // a process that exited normally can be cut short.
            reader.join(5000);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so that callers further up still see the
            // interruption.
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            throw new IOException("Interrupted while running command: " + command, e);
        }
        int exitCode = process.exitValue();
        logger.debug(Constants.LOG_COMMAND_COMPLETED, exitCode, command);
        return new ProcessResult(exitCode, buffer.toString(Charset.defaultCharset()), false);
    }

    /**
     * Queries a service: "sc query NAME" on Windows, "systemctl is-active NAME" elsewhere.
     */
    public static ProcessResult checkServiceStatus(String serviceName, boolean isWindows) throws IOException {
        // With systemctl, "is-active" exits with 0 only for an active unit; with sc, the caller
        // has to read the state from the output text.
        String command = isWindows ? "sc query " + serviceName : "systemctl is-active " + serviceName;
        return executeCommand(command, isWindows);
    }

    /**
     * Exit code, standard output and whether the command ran out of time.
     */
    public static class ProcessResult {
        private final int exitCode;
        private final String output;
        private final boolean timedOut;

        public ProcessResult(int exitCode, String output, boolean timedOut) {
            this.exitCode = exitCode;
            // A null output is stored as "", so getOutput never returns null.
            this.output = output != null ? output : "";
            this.timedOut = timedOut;
        }

        public int getExitCode() {
            return exitCode;
        }

        public String getOutput() {
            return output;
        }

        public boolean isTimedOut() {
            return timedOut;
        }

        /**
         * A timed-out run never counts as successful, whatever its exit code.
         */
        public boolean isSuccessful() {
            return exitCode == 0 && !timedOut;
        }
    }
}
