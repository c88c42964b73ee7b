package com.galrivio.ssm.certmanager;

import com.galrivio.ssm.MultiApplicationConfig;
import com.galrivio.ssm.util.HostEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages OS-level services such as start, stop, restart, and status checking.
 * Supports both Windows and Linux by executing platform-specific commands.
 *
 */
public class SystemServiceManager {

	private static final Logger logger = LoggerFactory.getLogger(SystemServiceManager.class);

	private final MultiApplicationConfig multiAppConfig;
	private final HostEnvironment hostEnv;

	public SystemServiceManager(MultiApplicationConfig multiAppConfig, HostEnvironment hostEnv) {
		this.multiAppConfig = multiAppConfig;
		this.hostEnv = hostEnv;
	}

	/**
	 * Stops a service by name using the platform stop command. Does nothing if
	 * the service is not running.
	 *
	 * @param serviceName the name of the service to stop
	 * @return true if service stopped successfully, false otherwise
	 */
	public boolean stopService(String serviceName) {
		// isServiceRunning also returns false when the query fails, so a failed query is treated
		// as already stopped and reported as success.
		if (!isServiceRunning(serviceName)) {
			logger.info("Service '{}' is already stopped. Skipping stop command.", serviceName);
			return true;
		}
		String stopCommand = multiAppConfig.isWindows() ? "sc stop " + serviceName : "systemctl stop " + serviceName;

		return executeCommand(stopCommand, "stop", serviceName);
	}

	/**
	 * Starts a service by name using the platform start command.
	 *
	 * @param serviceName the name of the service to start
	 * @return true if service started successfully, false otherwise
	 */
	public boolean startService(String serviceName) {
		// There is no running check. The platform command's exit code alone decides the result,
		// even for a service that is already running.
		String startCommand = multiAppConfig.isWindows() ? "sc start " + serviceName : "systemctl start " + serviceName;

		return executeCommand(startCommand, "start", serviceName);
	}

	/**
	 * Restarts a service by name. On Windows performs a stop, waits for STOPPED, then
	 * starts; on Linux uses systemctl restart.
	 *
	 * @param serviceName the name of the service to restart
	 * @return true if service was restarted successfully, false otherwise
	 */
	public boolean restartService(String serviceName) throws InterruptedException {
		// "sc stop" returns while the service is still stopping, so on Windows the start waits
		// for STOPPED. A failed stop skips the start and is returned as false.
		if (multiAppConfig.isWindows()) {
			return executeCommand("sc stop " + serviceName, "stop", serviceName)
					&& waitForServiceStatus(serviceName, "STOPPED", 30) && startService(serviceName);
		}
		String restartCommand = "systemctl restart " + serviceName;

		return executeCommand(restartCommand, "restart", serviceName);
	}

	/**
	 * Waits until the specified service has reached the desired status, polling
	 * once per second. If no service name is given, this method is skipped and
	 * returns true.
	 *
	 * @param serviceName    the name of the service to check
	 * @param desiredStatus  expected status string
	 * @param timeoutSeconds number of one-second polls before giving up
	 * @return true if status was reached or no service name given, false otherwise
	 */
	public boolean waitForServiceStatus(String serviceName, String desiredStatus, int timeoutSeconds)
			throws InterruptedException {
		// An unconfigured name counts as success, so waitForServicesStatus moves on to the next
		// service.
		if (serviceName == null || serviceName.isBlank()) {
			logger.warn("Service name is not configured. Skipping status wait.");
			return true;
		}

		// timeoutSeconds counts polls, not wall time. Each poll also spends time running the
		// query, so the real wait is longer. Zero or a negative value means no poll at all and an
		// immediate false.
		for (int waited = 0; waited < timeoutSeconds; waited++) {
			try {
				ProcessBuilder builder;

				if (multiAppConfig.isWindows()) {
					// Arguments are passed directly, without a shell.
					builder = new ProcessBuilder("sc", "query", serviceName);
				} else {
					builder = new ProcessBuilder("systemctl", "is-active", serviceName);
				}

				Process process = builder.start();
				// The reader and the other two streams are closed after the read; the JDK reaps the process
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
						OutputStream stdin = process.getOutputStream(); InputStream stderr = process.getErrorStream()) {
					String line;
					while ((line = reader.readLine()) != null) {
						// On Windows desiredStatus must appear, case-sensitively, somewhere in the
						// STATE line. On Linux the whole trimmed line must equal it, ignoring case.
						if (multiAppConfig.isWindows()) {
							// sc query returns output like: "STATE : 4 RUNNING" etc.
							if (line.trim().startsWith("STATE") && line.contains(desiredStatus)) {
								logger.info("Service '{}' reached desired state '{}'", serviceName, desiredStatus);
								return true;
							}
						} else {
							// systemctl is-active returns the status as simple text (e.g., "active", "inactive")
							String status = line.trim();

							// If we're waiting for the service to stop, also accept failed/unknown as stopped states.
							if (status.equalsIgnoreCase(desiredStatus)
									|| (desiredStatus.equals("inactive")
											&& (status.equals("inactive") || status.equals("failed") || status.equals("unknown")))) {
								logger.info("Linux service '{}' is '{}'", serviceName, status);
								return true;
							}
						}
					}
				}
			} catch (IOException e) {
				logger.error("Failed to query service '{}': {}", serviceName, e.getMessage(), e);
			}
			// The sleep also follows the last poll before the timeout is reported. An interrupt
			// leaves the method as InterruptedException.
			Thread.sleep(1000);
		}

		logger.error("Timed out waiting for service '{}' to reach state '{}'", serviceName, desiredStatus);
		return false;
	}

	/**
	 * Stops a list of services in order.
	 *
	 * @param serviceNames list of service names to stop
	 * @return true if all services stopped successfully, false otherwise
	 */
	public boolean stopServices(List<String> serviceNames) {
		boolean allSuccess = true;
		// Every service gets a stop attempt even after an earlier one failed. The result is false
		// if any of them failed.
		for (String serviceName : serviceNames) {
			if (!stopService(serviceName)) {
				logger.error("Failed to stop service: {}", serviceName);
				allSuccess = false;
			}
		}
		return allSuccess;
	}

	/**
	 * Starts a list of services in order.
	 *
	 * @param serviceNames list of service names to start
	 * @return true if all services started successfully, false otherwise
	 */
	public boolean startServices(List<String> serviceNames) {
		boolean allSuccess = true;
		for (String serviceName : serviceNames) {
			if (!startService(serviceName)) {
				logger.error("Failed to start service: {}", serviceName);
				allSuccess = false;
			}
		}
		return allSuccess;
	}

	/**
	 * Waits for all services in the list to reach the desired status, one after
	 * another. Stops at the first service that does not reach it.
	 *
	 * @param serviceNames   list of service names to monitor
	 * @param desiredStatus  status string expected (e.g., "active", "inactive"
	 *                       depending on OS)
	 * @param timeoutSeconds timeout in seconds allowed for each service to reach
	 *                       the status
	 * @return true if all services reached desired status within timeout, false
	 *         otherwise
	 */
	public boolean waitForServicesStatus(List<String> serviceNames, String desiredStatus, int timeoutSeconds)
			throws InterruptedException {
		// Services are checked one after another, so the total wait can reach the number of
		// services times timeoutSeconds.
		for (String serviceName : serviceNames) {
			logger.info("Waiting for service '{}' to reach status '{}'", serviceName, desiredStatus);
			if (!waitForServiceStatus(serviceName, desiredStatus, timeoutSeconds)) {
				logger.warn("Service '{}' did not reach desired status '{}' within {} seconds", serviceName,
						desiredStatus, timeoutSeconds);
				return false;
			}
		}
		return true;
	}

	// -------------------- Private Helpers --------------------

	/**
	 * Executes a given command using the system shell and checks for success.
	 *
	 * @param commandLine full shell command string
	 * @param action      description of the action being attempted (for logging)
	 * @param serviceName name of the service (for logging)
	 * @return true if the command executed successfully (exit code 0), false
	 *         otherwise
	 */
	private boolean executeCommand(String commandLine, String action, String serviceName) {
		if (commandLine == null || commandLine.isBlank()) {
			logger.warn("No {} command configured for service '{}'", action, serviceName);
			return false;
		}

		try {
			logger.info("Executing {} command for '{}': {}", action, serviceName, commandLine);

			ProcessBuilder builder;
			if (multiAppConfig.isWindows()) {
				// The command line is handed to the shell as one string, so shell operators such
				// as && in the restart command take effect.
				builder = new ProcessBuilder("cmd", "/c", commandLine);
			} else {
				builder = new ProcessBuilder("bash", "-c", commandLine);
			}

			Process process = builder.start();
			// There is no timeout here; this blocks until the command exits. An interrupt ends the
			// command and keeps the thread's interrupt status.
			int exitCode;
			try {
				exitCode = process.waitFor();
			} catch (InterruptedException e) {
				process.destroy();
				Thread.currentThread().interrupt();
				throw e;
			}

			if (exitCode == 0) {
				logger.info("Service '{}' {} command executed successfully.", serviceName, action);
				return true;
			} else {
				logger.error("Failed to {} service '{}'. Exit code: {}", action, serviceName, exitCode);
				return false;
			}

		} catch (IOException | InterruptedException e) {
			logger.error("Exception while executing {} command for '{}': {}", action, serviceName, e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Returns true only for a STATE line containing RUNNING on Windows or exactly "active" on
	 * Linux. Every other state and any query failure gives false.
	 */
	public boolean isServiceRunning(String serviceName) {
		try {
			ProcessBuilder builder;
			if (multiAppConfig.isWindows()) {
				builder = new ProcessBuilder("cmd", "/c", "sc query " + serviceName);
			} else {
				builder = new ProcessBuilder("bash", "-c", "systemctl is-active " + serviceName);
			}

			Process process = builder.start();
			// The reader and the other two streams are closed after the read; the JDK reaps the process
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					OutputStream stdin = process.getOutputStream(); InputStream stderr = process.getErrorStream()) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (multiAppConfig.isWindows()) {
						if (line.trim().startsWith("STATE") && line.contains("RUNNING")) {
							return true;
						}
					} else {
						if (line.trim().equalsIgnoreCase("active")) {
							return true;
						}
					}
				}
			}
		} catch (IOException e) {
			logger.error("Failed to query service '{}': {}", serviceName, e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Replaces the Node-RED startup script if it exists and hasn't been replaced
	 * already.
	 */
	public void replaceStartFlowsScriptIfExists() {
		// The script and its replacement are Windows batch files only.
		if (!multiAppConfig.isWindows()) {
			logger.info("Node-RED script replacement skipped - not running on Windows.");
			return;
		}

		try {
			String installDir = hostEnv.getPaInstallDirectory();
			if (installDir == null) {
				logger.warn("PA_USER_INSTALL_DIR is not set. Skipping Node-RED script replacement.");
				return;
			}

			Path nodeRedDir = Paths.get(installDir, "node-red");
			Path scriptPath = nodeRedDir.resolve("start-flows.bat");
			Path certStateDir = Paths.get(installDir, "cert_state");
			// The marker makes the replacement one-time per install directory. Deleting it causes
			// the script to be replaced again on the next call.
			Path marker = certStateDir.resolve("node-red-patched-marker");

			logger.info("Checking if Node-RED script replacement is needed.");
			logger.info("Script path: {}", scriptPath);
			logger.info("Marker file: {}", marker);

			if (!Files.exists(scriptPath)) {
				logger.info("Node-RED startup script does not exist. No replacement needed.");
				return;
			}

			// If marker exists, assume patch is already done
			if (Files.exists(marker)) {
				logger.info("Node-RED startup script already replaced. Skipping.");
				return;
			}

			// Replace the file
			logger.info("Replacing Node-RED script since marker does not exist.");
			// The source script is resolved against the process working directory.
			Path workingDirScript = Paths.get("start-flows.bat");
			if (!Files.exists(workingDirScript)) {
				logger.error("Missing file in working directory: {}", workingDirScript.toAbsolutePath());
				return;
			}

			try (InputStream in = Files.newInputStream(workingDirScript)) {
				// The marker is created only after the copy succeeds, so a failed copy is retried
				// on the next call. If the copy succeeds but marker creation fails, the script is
				// replaced again next time.
				Files.copy(in, scriptPath, StandardCopyOption.REPLACE_EXISTING);
				Files.createDirectories(certStateDir);
				Files.createFile(marker); // mark as patched
				logger.info("Replaced Node-RED startup script at '{}'", scriptPath);
			}
		} catch (IOException e) {
			logger.error("Error replacing Node-RED script: {}", e.getMessage(), e);
		}
	}
}
