/*
 * Forwards a signed MS update ZIP to a list of remote servers and reports how each call went. The
 * package is checked through packageService, unpacked into a temporary directory, and read into
 * config and additional file entries as its MS_upgrade.properties manifest directs. Those entries
 * are posted to each target's batch update endpoint over HTTPS with Basic auth, as a multipart
 * body built by hand. proxyBatchUpdate runs the targets one after another on the caller's thread.
 * startProxyBatchUpdateJob registers an AsyncJobState in asyncJobs and runs the same steps on a
 * starter thread that spreads the targets over the bounded workerPool, while getJobStatus reads
 * that shared state for polling.
 */
package com.galrivio.ssm.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrivio.ssm.dto.MsUpdateJobStatusResponse;
import com.galrivio.ssm.dto.MsUpdatePackageInfo;
import com.galrivio.ssm.dto.MsUpdateProxyResponse;
import com.galrivio.ssm.dto.MsUpdateTargetRequest;
import com.galrivio.ssm.dto.MsUpdateTargetResult;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class MsUpdateProxyService {

        private static final Logger logger = LoggerFactory.getLogger(MsUpdateProxyService.class);
        /**
         * Searched for first directly under the extraction root and then, ignoring case, up to
         * three levels deep; its parent folder becomes the package root.
         */
        private static final String MANIFEST_NAME = "MS_upgrade.properties";
        /**
         * Matched ignoring case inside each additional-files subfolder; it is never uploaded
         * itself, and its PATH_KEY value becomes that subfolder's additionalFilePaths field.
         */
        private static final String FILE_PROPS_NAME = "file.properties";
        private static final String PATH_KEY = "file.properties.path";
        private static final String UPDATE_ENDPOINT_PATH = "/api/applications/sick-media-server/update/batch";
        /**
         * Combined with BASIC_PASS as "user:pass" and Base64-encoded into the Authorization header
         * on every call.
         */
        private static final String BASIC_USER = "<service-user>";
        private static final String BASIC_PASS = "<service-password>";
        /**
         * Used when a target gives no ssmPort (null).
         */
        private static final int DEFAULT_SSM_PORT = 9443;
        /**
         * Serves both as the connect timeout of httpClient and as the whole-request timeout set in
         * callTarget.
         */
        private static final int HTTP_TIMEOUT_SECONDS = 60;

        private final HttpClient httpClient;
        private final ObjectMapper objectMapper;
        private final MsUpdatePackageService packageService;
        /**
         * Job registry keyed by the UUID string returned to callers; request threads add and read
         * entries while job threads read them, hence the concurrent map.
         */
        private final Map<String, AsyncJobState> asyncJobs = new ConcurrentHashMap<>();

        /**
         * Values below 1 are raised to 1 in initWorkerPool.
         */
        @Value("${ssm.ms-update.worker-pool-size:10}")
        private int workerPoolSize;

        /**
         * Values below 10 are raised to 10 in initWorkerPool, so a setting of 0 still gives a
         * queue of 10.
         */
        @Value("${ssm.ms-update.worker-queue-size:500}")
        private int workerQueueSize;

        private ThreadPoolExecutor workerPool;

        /**
         * The HTTP client and JSON mapper are built once here and shared by all targets and
         * threads.
         */
        public MsUpdateProxyService(MsUpdatePackageService packageService) {
                this.packageService = packageService;
                this.httpClient = buildHttpClient();
                this.objectMapper = new ObjectMapper();
        }

        /**
         * Fixed-size pool: core and maximum sizes are equal, so no extra threads are ever created
         * and the keep-alive of 0 has no effect. When every worker is busy and the queue is full,
         * AbortPolicy makes submit throw RejectedExecutionException, which runAsyncJob records as
         * a failed target. For example, pool 10 and queue 500 accept 510 targets at once, and the
         * 511th is rejected if none has finished yet.
         */
        @PostConstruct
        void initWorkerPool() {
                this.workerPool = new ThreadPoolExecutor(
                                Math.max(1, workerPoolSize),
                                Math.max(1, workerPoolSize),
                                0L,
                                TimeUnit.MILLISECONDS,
                                new ArrayBlockingQueue<>(Math.max(10, workerQueueSize)),
                                r -> {
                                        Thread t = new Thread(r);
                                        // The thread id makes each worker name unique in logs.
                                        t.setName("ms-update-worker-" + t.getId());
                                        // Daemon workers do not keep the JVM running at shutdown.
                                        t.setDaemon(true);
                                        return t;
                                },
                                new ThreadPoolExecutor.AbortPolicy());
        }

        /**
         * shutdownNow interrupts running calls and drops tasks still in the queue.
         */
        @PreDestroy
        void shutdownWorkerPool() {
                if (workerPool != null) {
                        workerPool.shutdownNow();
                }
        }

        /**
         * Calls each target in list order on the caller's thread, so the total time grows with the
         * number of targets; each call is limited by HTTP_TIMEOUT_SECONDS. A failing target does
         * not throw but becomes a failed entry in the response; only bad input, an invalid
         * signature or an unreadable package throws.
         */
        public MsUpdateProxyResponse proxyBatchUpdate(MultipartFile zipFile, List<MsUpdateTargetRequest> targets)
                        throws Exception {
                if (zipFile == null || zipFile.isEmpty()) {
                        throw new IllegalArgumentException("No file provided");
                }
                if (targets == null || targets.isEmpty()) {
                        throw new IllegalArgumentException("No targets provided");
                }

                // The signature is checked before anything is written to disk; an invalid package
                // throws with the package service's message, or a default message if that is null.
                MsUpdatePackageInfo packageInfo = packageService.parseUpdatePackage(zipFile);
                if (!packageInfo.isSignatureValid()) {
                        throw new IllegalArgumentException(packageInfo.getSignatureMessage() != null
                                        ? packageInfo.getSignatureMessage()
                                        : "Package signature verification failed");
                }

                // A fresh temporary directory per call keeps concurrent calls from sharing
                // extracted files.
                Path tempDir = Files.createTempDirectory("ms-update-proxy-");
                try {
                        // The upload is read a second time here, after parseUpdatePackage has
                        // checked it.
                        extractZip(zipFile.getInputStream(), tempDir);
                        // Parsed once and shared by every target, so each request carries the same
                        // files and the same boundary string.
                        ExtractedPackageData packageData = parseExtractedPackage(tempDir);

                        List<MsUpdateTargetResult> results = new ArrayList<>();
                        int successCount = 0;
                        for (MsUpdateTargetRequest target : targets) {
                                // callTarget turns every error into a result with success false,
                                // so this loop always reaches every target.
                                MsUpdateTargetResult result = callTarget(target, packageData);
                                if (result.isSuccess()) {
                                        successCount++;
                                }
                                results.add(result);
                        }

                        int total = results.size();
                        int failures = total - successCount;
                        boolean allSuccess = failures == 0;
                        String message;
                        if (allSuccess) {
                                message = "Batch update calls completed successfully for all targets.";
                        } else {
                                // Summarizes at most the first three failures in target order,
                                // e.g. "a (HTTP 500): boom | b (HTTP 0): Connection refused";
                                // status 0 marks a call that never got a response.
                                String failureSummary = results.stream()
                                                .filter(r -> !r.isSuccess())
                                                .limit(3)
                                                .map(r -> r.getTargetName()
                                                                + " (HTTP " + r.getStatus() + "): "
                                                                + safe(r.getMessage()))
                                                .reduce((a, b) -> a + " | " + b)
                                                .orElse("Unknown failure");
                                message = "Batch update calls completed with failures. " + failureSummary;
                        }

                        return new MsUpdateProxyResponse(allSuccess, message, total, successCount, failures, results);
                } finally {
                        // Runs on success and on exception, so extracted files are removed either
                        // way.
                        deleteRecursively(tempDir);
                }
        }

        /**
         * Validation and the signature check run on the caller's thread, so bad input fails the
         * request at once; otherwise the returned job ID is polled through getJobStatus.
         */
        public String startProxyBatchUpdateJob(MultipartFile zipFile, List<MsUpdateTargetRequest> targets)
                        throws Exception {
                if (zipFile == null || zipFile.isEmpty()) {
                        throw new IllegalArgumentException("No file provided");
                }
                if (targets == null || targets.isEmpty()) {
                        throw new IllegalArgumentException("No targets provided");
                }

                MsUpdatePackageInfo packageInfo = packageService.parseUpdatePackage(zipFile);
                if (!packageInfo.isSignatureValid()) {
                        throw new IllegalArgumentException(packageInfo.getSignatureMessage() != null
                                        ? packageInfo.getSignatureMessage()
                                        : "Package signature verification failed");
                }

                // Reads the whole upload into memory now, so the background thread no longer needs
                // the MultipartFile after this method returns.
                byte[] zipBytes = zipFile.getBytes();
                String jobId = UUID.randomUUID().toString();
                // Registered before the thread starts, so getJobStatus sees the job as PENDING at
                // once and runAsyncJob's lookup finds it.
                AsyncJobState state = new AsyncJobState(jobId, targets.size());
                asyncJobs.put(jobId, state);

                // The starter runs outside workerPool and blocks in take() until its submitted
                // calls finish, so it does not occupy a worker slot.
                Thread starter = new Thread(() -> runAsyncJob(jobId, zipBytes, targets), "ms-update-job-" + jobId);
                starter.setDaemon(true);
                starter.start();

                return jobId;
        }

        /**
         * Returns null for an unknown job ID and leaves it to the caller to report that.
         */
        public MsUpdateJobStatusResponse getJobStatus(String jobId) {
                AsyncJobState state = asyncJobs.get(jobId);
                if (state == null) {
                        return null;
                }
                return state.toResponse();
        }

        private void runAsyncJob(String jobId, byte[] zipBytes, List<MsUpdateTargetRequest> targets) {
                // Returns quietly if the job is not registered; startProxyBatchUpdateJob always
                // registers it before starting this thread.
                AsyncJobState state = asyncJobs.get(jobId);
                if (state == null) {
                        return;
                }

                state.setStatus("RUNNING");
                state.setMessage("Processing started");
                state.setStartedAt(Instant.now().toString());

                Path tempDir = null;
                try {
                        // A failure while extracting or reading the manifest marks the whole job
                        // FAILED without any per-target result.
                        tempDir = Files.createTempDirectory("ms-update-proxy-job-");
                        extractZip(new ByteArrayInputStream(zipBytes), tempDir);
                        ExtractedPackageData packageData = parseExtractedPackage(tempDir);

                        // The completion service hands back futures in the order they finish, so
                        // the job's result list is in completion order, not target order.
                        CompletionService<MsUpdateTargetResult> completionService =
                                        new ExecutorCompletionService<>(workerPool);

                        int submitted = 0;
                        for (MsUpdateTargetRequest target : targets) {
                                try {
                                        // Every task shares the same packageData, which the tasks
                                        // only read.
                                        completionService.submit(() -> callTarget(target, packageData));
                                        submitted++;
                                } catch (RejectedExecutionException rex) {
                                        // A rejected target is recorded as a failure with status 0
                                        // and is never submitted. Its name falls back to the IP
                                        // only when the name is null, and it counts toward
                                        // completedTargets, so progress can still reach
                                        // totalTargets.
                                        MsUpdateTargetResult rejected = new MsUpdateTargetResult(
                                                        target.getName() != null ? target.getName() : target.getIp(),
                                                        target.getIp(),
                                                        0,
                                                        false,
                                                        "Worker pool is overloaded, please retry later");
                                        state.addResult(rejected);
                                }
                        }

                        // Takes exactly as many futures as were submitted; rejected targets were
                        // never queued and are not awaited.
                        for (int i = 0; i < submitted; i++) {
                                Future<MsUpdateTargetResult> future = completionService.take();
                                // callTarget catches its own exceptions, so get() normally returns
                                // a result; anything it does throw reaches the catch below and
                                // fails the job, keeping the results gathered so far.
                                MsUpdateTargetResult result = future.get();
                                state.addResult(result);
                        }
                        // Runs only after every submitted result has been added, so counts and
                        // percent are final when the status turns COMPLETED.
                        state.finish();
                } catch (Exception e) {
                        logger.error("MS async proxy job {} failed: {}", jobId, e.getMessage(), e);
                        state.fail("Batch update failed: " + e.getMessage());
                } finally {
                        if (tempDir != null) {
                                deleteRecursively(tempDir);
                        }
                }
        }

        /**
         * Sends one update request and converts any outcome into a result. The display name falls
         * back to the IP when the name is null or blank, and the port falls back to
         * DEFAULT_SSM_PORT.
         */
        private MsUpdateTargetResult callTarget(MsUpdateTargetRequest target, ExtractedPackageData packageData) {
                String ip = target.getIp();
                String name = (target.getName() != null && !target.getName().isBlank()) ? target.getName() : ip;
                int port = target.getSsmPort() != null ? target.getSsmPort() : DEFAULT_SSM_PORT;

                try {
                        // The body is rebuilt for each target from the shared entries, so every
                        // call gets its own byte array.
                        byte[] body = buildMultipartBody(packageData);
                        String boundary = packageData.boundary;
                        String auth = Base64.getEncoder().encodeToString(
                                        (BASIC_USER + ":" + BASIC_PASS).getBytes(StandardCharsets.UTF_8));

                        HttpRequest request = HttpRequest.newBuilder()
                                        .uri(URI.create("https://" + ip + ":" + port + UPDATE_ENDPOINT_PATH))
                                        .timeout(Duration.ofSeconds(HTTP_TIMEOUT_SECONDS))
                                        .header("Authorization", "Basic " + auth)
                                        .header("X-Requested-With", "XMLHttpRequest")
                                        .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                                        .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                                        .build();

                        // Blocks the calling thread, either the caller or a pool worker, until the
                        // response arrives or the timeout expires.
                        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                        // Success needs a 2xx status and a body that does not report success
                        // false.
                        boolean success = isSuccessfulResponse(response.statusCode(), response.body());
                        String responseMessage = summarizeResponseMessage(response.statusCode(), response.body());

                        if (success) {
                                logger.info("MS proxy update target={} ip={} status={} success=true", name, ip,
                                                response.statusCode());
                        } else {
                                logger.warn("MS proxy update failed target={} ip={} status={} response={}", name, ip,
                                                response.statusCode(), responseMessage);
                        }

                        return new MsUpdateTargetResult(name, ip, response.statusCode(), success, responseMessage);
                } catch (Exception e) {
                        logger.warn("MS proxy update failed target={} ip={} error={}", name, ip, e.getMessage());
                        return new MsUpdateTargetResult(name, ip, 0, false, e.getMessage());
                }
        }

        /**
         * Prefers the JSON "message" field, prefixed by "error" when present; for example
         * {"error":"Bad Request","message":"missing file"} gives "Bad Request: missing file". A
         * body that is not JSON or has no usable message is returned raw through truncateBody, and
         * an empty body gives just "HTTP <status>".
         */
        private String summarizeResponseMessage(int statusCode, String body) {
                if (body == null || body.isBlank()) {
                        return "HTTP " + statusCode;
                }
                try {
                        JsonNode root = objectMapper.readTree(body);
                        JsonNode errorNode = root.get("error");
                        JsonNode messageNode = root.get("message");
                        if (messageNode != null && !messageNode.isNull() && !messageNode.asText().isBlank()) {
                                String prefix = errorNode != null && !errorNode.isNull() && !errorNode.asText().isBlank()
                                                ? errorNode.asText() + ": "
                                                : "";
                                return prefix + messageNode.asText();
                        }
                } catch (Exception ignored) {
                        // raw body is fine below
                }
                return truncateBody(body);
        }

        /**
         * Keeps "null" out of the failure summary.
         */
        private String safe(String value) {
                return value == null ? "" : value;
        }

        /**
         * A non-2xx status always fails. Within 2xx, an empty body, a body that is not JSON, or a
         * missing "success" field counts as success, so 200 with {"success":false} fails while 200
         * with plain text passes.
         */
        private boolean isSuccessfulResponse(int statusCode, String body) {
                if (statusCode < 200 || statusCode >= 300) {
                        return false;
                }
                if (body == null || body.isBlank()) {
                        return true;
                }
                try {
                        JsonNode root = objectMapper.readTree(body);
                        JsonNode successNode = root.get("success");
                        return successNode == null || successNode.asBoolean(true);
                } catch (Exception ignored) {
                        return true;
                }
        }

        /**
         * Caps messages at 2000 characters plus "...", so a 5000-character body comes back as 2003
         * characters.
         */
        private String truncateBody(String body) {
                if (body == null) {
                        return "";
                }
                return body.length() > 2000 ? body.substring(0, 2000) + "..." : body;
        }

        /**
         * Writes the text fields first, then each config file directly followed by its relative
         * path, then each additional file directly followed by its target path. Files and paths
         * therefore appear in the same order under their respective field names.
         */
        private byte[] buildMultipartBody(ExtractedPackageData packageData) throws IOException {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                String boundary = packageData.boundary;

                appendTextPart(out, boundary, "stopServiceBeforeUpdate",
                                Boolean.toString(packageData.restartAfterUpdate));
                appendTextPart(out, boundary, "restartAfterUpdate", Boolean.toString(packageData.restartAfterUpdate));

                for (ConfigUploadEntry configEntry : packageData.configEntries) {
                        appendFilePart(out, boundary, "configFiles", configEntry.fileName, configEntry.content);
                        appendTextPart(out, boundary, "configFilePaths", configEntry.relativePath);
                }

                for (AdditionalUploadEntry additionalEntry : packageData.additionalEntries) {
                        appendFilePart(out, boundary, "additionalFiles", additionalEntry.fileName,
                                        additionalEntry.content);
                        appendTextPart(out, boundary, "additionalFilePaths", additionalEntry.filePath);
                }

                // The closing delimiter "--boundary--" ends the body; it must come after every
                // part.
                out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                return out.toByteArray();
        }

        /**
         * Writes one form field terminated by CRLF; a null value is sent as an empty string.
         */
        private void appendTextPart(ByteArrayOutputStream out, String boundary, String name, String value)
                        throws IOException {
                out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n")
                                .getBytes(StandardCharsets.UTF_8));
                out.write((value != null ? value : "").getBytes(StandardCharsets.UTF_8));
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Writes one file part as application/octet-stream with the raw bytes; content must not be
         * null, and every caller passes bytes read from disk.
         */
        private void appendFilePart(ByteArrayOutputStream out, String boundary, String fieldName, String fileName,
                        byte[] content)
                        throws IOException {
                out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(("Content-Disposition: form-data; name=\"" + fieldName
                                + "\"; filename=\"" + fileName + "\"\r\n")
                                .getBytes(StandardCharsets.UTF_8));
                out.write("Content-Type: application/octet-stream\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                out.write(content);
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Taking the manifest's parent as the root lets ZIPs that wrap everything in one top
         * folder work; for example, with pkg/MS_upgrade.properties both folders are resolved under
         * pkg. A ZIP with no manifest is rejected.
         */
        private ExtractedPackageData parseExtractedPackage(Path root) throws IOException {
                Path manifestPath = findManifestPath(root);
                if (manifestPath == null) {
                        throw new IllegalArgumentException("Missing " + MANIFEST_NAME + " in ZIP");
                }
                Path packageRoot = manifestPath.getParent();

                Properties manifest = loadProperties(manifestPath);
                // Boolean.parseBoolean yields true only for "true" ignoring case; any other value
                // or a missing key means false.
                boolean restartAfterUpdate = Boolean.parseBoolean(
                                manifest.getProperty("ssm.update.restartAfterUpdate", "false"));

                String configFolder = manifest.getProperty("ssm.update.configurationFilesIn", "configurationFiles");
                String additionalFolder = manifest.getProperty("ssm.update.additionalFilesIn",
                                "additionalFilesandPaths");

                List<ConfigUploadEntry> configEntries = collectConfigEntries(packageRoot.resolve(configFolder));
                List<AdditionalUploadEntry> additionalEntries = collectAdditionalEntries(
                                packageRoot.resolve(additionalFolder));

                // One random boundary per package, chosen so it is unlikely to occur inside any
                // file content.
                String boundary = "----SSMProxyBoundary" + UUID.randomUUID();
                return new ExtractedPackageData(restartAfterUpdate, configEntries, additionalEntries, boundary);
        }

        /**
         * Walks the config folder recursively and sorts the paths so the upload order is
         * repeatable. relativePath keeps subfolders, with '/' separators: configDir/sub/a.xml
         * gives fileName a.xml and relativePath sub/a.xml. A missing folder yields an empty list,
         * and every file is held fully in memory.
         */
        private List<ConfigUploadEntry> collectConfigEntries(Path configDir) throws IOException {
                List<ConfigUploadEntry> entries = new ArrayList<>();
                if (!Files.isDirectory(configDir)) {
                        return entries;
                }

                try (Stream<Path> walk = Files.walk(configDir)) {
                        List<Path> files = walk.filter(Files::isRegularFile)
                                        .sorted()
                                        .toList();
                        for (Path file : files) {
                                String relativePath = normalizePath(configDir.relativize(file).toString());
                                String fileName = file.getFileName().toString();
                                byte[] content = Files.readAllBytes(file);
                                entries.add(new ConfigUploadEntry(fileName, relativePath, content));
                        }
                }
                return entries;
        }

        /**
         * Each direct subfolder contributes at most one entry: its alphabetically first regular
         * file, ignoring case, other than file.properties, paired with the path from that
         * file.properties. Files lying directly in additionalDir and anything nested deeper are
         * ignored.
         */
        private List<AdditionalUploadEntry> collectAdditionalEntries(Path additionalDir) throws IOException {
                List<AdditionalUploadEntry> entries = new ArrayList<>();
                if (!Files.isDirectory(additionalDir)) {
                        return entries;
                }

                try (DirectoryStream<Path> subfolders = Files.newDirectoryStream(additionalDir)) {
                        for (Path subfolder : subfolders) {
                                if (!Files.isDirectory(subfolder)) {
                                        continue;
                                }

                                // Reset for each subfolder; stays empty if the subfolder has no
                                // file.properties or the key is missing.
                                String filePath = "";
                                Path updateFile = null;

                                try (DirectoryStream<Path> files = Files.newDirectoryStream(subfolder)) {
                                        for (Path file : files) {
                                                if (!Files.isRegularFile(file)) {
                                                        continue;
                                                }
                                                String name = file.getFileName().toString();
                                                if (name.equalsIgnoreCase(FILE_PROPS_NAME)) {
                                                        Properties fp = loadProperties(file);
                                                        filePath = fp.getProperty(PATH_KEY, "");
                                                        continue;
                                                }
                                                // Keeps the smallest name ignoring case, so of b.bin
                                                // and A.bin, A.bin is uploaded.
                                                if (updateFile == null
                                                                || name.compareToIgnoreCase(
                                                                                updateFile.getFileName()
                                                                                                .toString()) < 0) {
                                                        updateFile = file;
                                                }
                                        }
                                }

                                if (updateFile != null) {
                                        entries.add(new AdditionalUploadEntry(
                                                        updateFile.getFileName().toString(),
                                                        filePath,
                                                        Files.readAllBytes(updateFile)));
                                }
                        }
                }

                // Directory listing order is unspecified, so the final sort by file name makes the
                // upload order repeatable.
                entries.sort(Comparator.comparing(AdditionalUploadEntry::fileName, String.CASE_INSENSITIVE_ORDER));
                return entries;
        }

        /**
         * Each entry name is resolved and normalized against targetDir. A name such as "../x" that
         * lands outside it aborts the whole extraction with an IOException. A repeated entry
         * overwrites the earlier file.
         */
        private void extractZip(InputStream in, Path targetDir) throws IOException {
                try (ZipInputStream zis = new ZipInputStream(in)) {
                        ZipEntry entry;
                        while ((entry = zis.getNextEntry()) != null) {
                                Path dest = targetDir.resolve(entry.getName()).normalize();
                                if (!dest.startsWith(targetDir)) {
                                        throw new IOException("Zip entry escapes target directory: " + entry.getName());
                                }
                                if (entry.isDirectory()) {
                                        Files.createDirectories(dest);
                                } else {
                                        Files.createDirectories(dest.getParent());
                                        Files.copy(zis, dest, StandardCopyOption.REPLACE_EXISTING);
                                }
                                zis.closeEntry();
                        }
                }
        }

        /**
         * Looks for the exact name directly in root first, then walks up to three levels and takes
         * the first case-insensitive match in walk order, or returns null.
         */
        private Path findManifestPath(Path root) throws IOException {
                Path direct = root.resolve(MANIFEST_NAME);
                if (Files.exists(direct)) {
                        return direct;
                }
                try (Stream<Path> walk = Files.walk(root, 3)) {
                        return walk.filter(Files::isRegularFile)
                                        .filter(p -> MANIFEST_NAME.equalsIgnoreCase(p.getFileName().toString()))
                                        .findFirst()
                                        .orElse(null);
                }
        }

        /**
         * Properties.load(InputStream) reads the file as ISO-8859-1.
         */
        private Properties loadProperties(Path file) throws IOException {
                Properties props = new Properties();
                try (InputStream in = Files.newInputStream(file)) {
                        props.load(in);
                }
                return props;
        }

        /**
         * Turns backslash separators into '/', so "sub\a.xml" becomes "sub/a.xml"; a null input
         * would give the text "null".
         */
        private String normalizePath(String value) {
                return String.valueOf(value).replace('\\', '/');
        }

        /**
         * Reverse path order visits children before their parent, so each directory is empty when
         * it is deleted. Every error is swallowed, which can leave files behind.
         */
        private void deleteRecursively(Path dir) {
                try {
                        try (Stream<Path> walk = Files.walk(dir)) {
                                walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                                        try {
                                                Files.deleteIfExists(path);
                                        } catch (IOException ignored) {
                                        }
                                });
                        }
                } catch (IOException ignored) {
                }
        }

        /**
         * Server certificates and host names of the targets are checked against the JVM's trust
         * store (javax.net.ssl.trustStore, else the JDK's cacerts).
         */
        private HttpClient buildHttpClient() {
                // Only the connect phase is limited here; callTarget sets the full request timeout
                // on each request.
                return HttpClient.newBuilder()
                                .connectTimeout(Duration.ofSeconds(HTTP_TIMEOUT_SECONDS))
                                .build();
        }

        /**
         * Holds the whole config file in memory together with its path below the config folder.
         */
        private record ConfigUploadEntry(String fileName, String relativePath, byte[] content) {
        }

        /**
         * filePath comes from file.properties and may be empty.
         */
        private record AdditionalUploadEntry(String fileName, String filePath, byte[] content) {
        }

        /**
         * Created once per package and read by all worker threads; nothing changes it after
         * parseExtractedPackage returns.
         */
        private record ExtractedPackageData(
                        boolean restartAfterUpdate,
                        List<ConfigUploadEntry> configEntries,
                        List<AdditionalUploadEntry> additionalEntries,
                        String boundary) {
        }

        /**
         * Progress of one async job. It is written by the job's starter thread and read by request
         * threads through toResponse, hence the volatile and atomic fields. The status moves from
         * PENDING to RUNNING, then to COMPLETED or FAILED.
         */
        private static final class AsyncJobState {
                private final String jobId;
                private final int totalTargets;
                /**
                 * Copy-on-write lets toResponse copy the list while the job thread appends to it.
                 */
                private final List<MsUpdateTargetResult> results = new CopyOnWriteArrayList<>();
                private final AtomicInteger completedTargets = new AtomicInteger();
                private final AtomicInteger successCount = new AtomicInteger();
                private final AtomicInteger failureCount = new AtomicInteger();

                private volatile String status = "PENDING";
                private volatile String message = "Queued";
                private volatile boolean success;
                private final String createdAt = Instant.now().toString();
                private volatile String startedAt;
                private volatile String finishedAt;

                private AsyncJobState(String jobId, int totalTargets) {
                        this.jobId = jobId;
                        this.totalTargets = totalTargets;
                }

                private void setStatus(String status) {
                        this.status = status;
                }

                private void setMessage(String message) {
                        this.message = message;
                }

                private void setStartedAt(String startedAt) {
                        this.startedAt = startedAt;
                }

                /**
                 * A null result counts as a failure. The message shows progress, such as
                 * "Processing 3 / 10" after the third result.
                 */
                private void addResult(MsUpdateTargetResult result) {
                        results.add(result);
                        completedTargets.incrementAndGet();
                        if (result != null && result.isSuccess()) {
                                successCount.incrementAndGet();
                        } else {
                                failureCount.incrementAndGet();
                        }
                        this.message = "Processing " + completedTargets.get() + " / " + totalTargets;
                }

                /**
                 * Replaces the progress message; success requires zero failures, including
                 * rejected targets.
                 */
                private void finish() {
                        this.finishedAt = Instant.now().toString();
                        this.status = "COMPLETED";
                        this.success = failureCount.get() == 0;
                        if (this.success) {
                                this.message = "Batch update calls completed successfully for all targets.";
                        } else {
                                this.message = "Batch update completed with failures.";
                        }
                }

                /**
                 * Leaves the counts as they are, so completed can stay below totalTargets for a
                 * failed job.
                 */
                private void fail(String failureMessage) {
                        this.finishedAt = Instant.now().toString();
                        this.status = "FAILED";
                        this.success = false;
                        this.message = failureMessage;
                }

                /**
                 * The fields are read one at a time, so a snapshot taken while the job runs can
                 * mix values from slightly different moments.
                 */
                private MsUpdateJobStatusResponse toResponse() {
                        int completed = completedTargets.get();
                        // Rounded to the nearest percent: 1 of 3 gives 33 and 2 of 3 gives 67; the
                        // guard returns 0 when there are no targets.
                        int percent = totalTargets <= 0 ? 0 : (int) Math.round((completed * 100.0) / totalTargets);
                        // done is true for both COMPLETED and FAILED, so pollers can stop on
                        // either.
                        boolean done = "COMPLETED".equals(status) || "FAILED".equals(status);
                        return new MsUpdateJobStatusResponse(
                                        jobId,
                                        status,
                                        message,
                                        totalTargets,
                                        completed,
                                        successCount.get(),
                                        failureCount.get(),
                                        percent,
                                        done,
                                        success,
                                        createdAt,
                                        startedAt,
                                        finishedAt,
                                        new ArrayList<>(results));
                }
        }
}
