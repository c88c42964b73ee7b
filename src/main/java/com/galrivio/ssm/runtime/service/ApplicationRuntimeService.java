/*
 * Builds one runtime record per configured application: on Windows it maps each application's
 * service names to a state and PID, replaces each service PID with a java descendant process where
 * one exists, then attaches start time, uptime, CPU and memory for that process. Service state
 * comes from sc queryex, with a PowerShell CIM query used only when that yields nothing. Process
 * stats come from Get-Process, with wmic used only when that yields nothing. On other hosts every
 * application gets status UNKNOWN. The finished list is cached in two volatile fields shared by
 * all callers and rebuilt under a lock once the TTL expires.
 */
package com.galrivio.ssm.runtime.service;

import com.galrivio.ssm.MultiApplicationConfig;
import com.galrivio.ssm.dto.ApplicationConfig;
import com.galrivio.ssm.runtime.dto.ApplicationRuntimeInfo;
import com.galrivio.ssm.util.ProcessExecutor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * As a Spring singleton service, one instance holds the cache, so every caller of
 * getRuntimeForAllApplications shares the same cached list and its info objects.
 */
@Service
public class ApplicationRuntimeService {

    private static final Logger log = LoggerFactory.getLogger(ApplicationRuntimeService.class);

    /** Fallback cache TTL in ms when the configured TTL is not positive. */
    private static final long DEFAULT_CACHE_TTL_MS = 10_000L;

    /**
     * Read on every recompute, so changes to the application map or the Windows flag show up after
     * the next cache expiry.
     */
    private final MultiApplicationConfig multiAppConfig;

    /**
     * A zero or negative value is not rejected; it makes the getter fall back to
     * DEFAULT_CACHE_TTL_MS. The field initializer only matters when the object is built without
     * Spring property injection.
     */
    @Value("${ssm.runtime.cache-ttl-seconds:10}")
    private int cacheTtlSeconds = 10;

    /**
     * Volatile so the lock-free fast path in the getter sees a fully published list written inside
     * the synchronized block.
     */
    private volatile List<ApplicationRuntimeInfo> cachedList;
    /**
     * Stamped after the computation finishes, so the TTL counts from when the data was ready
     * rather than from when the queries started.
     */
    private volatile long cachedAtMs;

    public ApplicationRuntimeService(MultiApplicationConfig multiAppConfig) {
        this.multiAppConfig = multiAppConfig;
    }

    /** Returns runtime/performance info for all configured applications. */
    public List<ApplicationRuntimeInfo> getRuntimeForAllApplications() {
        long now = System.currentTimeMillis();
        // The multiplication uses 1000L so it is done in long arithmetic; for example 30 gives
        // 30000 ms, while 0 or -5 gives the 10000 ms default.
        long ttlMs = cacheTtlSeconds > 0 ? cacheTtlSeconds * 1000L : DEFAULT_CACHE_TTL_MS;
        // Fast path without locking; readers within the TTL get the same list instance.
        if (cachedList != null && (now - cachedAtMs) < ttlMs) {
            return cachedList;
        }
        // Double-checked: a thread that waited for the lock while another thread recomputed sees
        // the fresh timestamp and returns that list instead of running every external query again.
        synchronized (this) {
            if (cachedList != null && (System.currentTimeMillis() - cachedAtMs) < ttlMs) {
                return cachedList;
            }
            // The recompute runs while holding the lock, so callers arriving after expiry block
            // until all external commands finish.
            List<ApplicationRuntimeInfo> list = computeRuntimeForAll();
            cachedList = list;
            cachedAtMs = System.currentTimeMillis();
            return list;
        }
    }

    private List<ApplicationRuntimeInfo> computeRuntimeForAll() {
        // Output order follows the iteration order of the configured application map.
        List<ApplicationConfig> apps = new ArrayList<>(multiAppConfig.getApplications().values());
        List<ApplicationRuntimeInfo> result = new ArrayList<>(apps.size());
        if (apps.isEmpty()) {
            return result;
        }
        // The Windows check comes before any command is built, because every query below calls sc,
        // PowerShell or wmic.
        if (!multiAppConfig.isWindows()) {
            // Non-Windows: return basic entries with UNKNOWN status
            for (ApplicationConfig app : apps) {
                ApplicationRuntimeInfo info = new ApplicationRuntimeInfo();
                info.setApplicationId(app.getApplicationId());
                info.setApplicationName(app.getApplicationName() != null ? app.getApplicationName() : app.getApplicationId());
                info.setStatus("UNKNOWN");
                result.add(info);
            }
            return result;
        }

        // Collect all service names
        List<String> allServiceNames = new ArrayList<>();
        // Names are trimmed and blank ones dropped; duplicates shared by several applications stay
        // in the list and are queried more than once.
        for (ApplicationConfig app : apps) {
            List<String> names = app.getServiceNames();
            if (names != null) {
                for (String sn : names) {
                    if (sn != null && !sn.isBlank()) {
                        allServiceNames.add(sn.trim());
                    }
                }
            }
        }

        // Keys are trimmed, lower-cased service names, matching the keys both query methods store,
        // so configured names match case-insensitively.
        Map<String, ServiceStatePid> serviceState = new HashMap<>();
        if (allServiceNames.isEmpty()) {
            log.warn("Runtime: no service names configured for any application; set ssm.app-manager.applications.<id>.service-names for each app");
        } else {
            // Try sc queryex first
            serviceState = queryServiceStateWithScQueryEx(allServiceNames);
            if (serviceState.isEmpty()) {
                // Fallback: PowerShell Get-CimInstance Win32_Service
                serviceState = queryServiceStateAndPid(allServiceNames);
            }
            if (log.isInfoEnabled()) {
                log.info("Runtime: {} apps, {} service name(s) queried, {} state result(s)",
                        apps.size(), allServiceNames.size(), serviceState.size());
            }
        }

        // Resolve service state and PID per application
        // First pass: collect wrapper PIDs from services
        List<Long> pids = new ArrayList<>();
        Map<String, Long> appIdToPid = new HashMap<>();
        // Each application's names are checked in order. Status is overwritten by every name
        // found, but the loop stops at the first nonzero PID. Example: names [a, b] with a
        // STOPPED/0 and b RUNNING/1234 give RUNNING and 1234. If a were RUNNING/1234, b would
        // never be read.
        for (ApplicationConfig app : apps) {
            Long pid = null;
            String status = "STOPPED";
            List<String> names = app.getServiceNames();
            if (names != null) {
                for (String sn : names) {
                    if (sn == null || sn.isBlank()) continue;
                    // Trimmed and lower-cased to hit the keys written by the query methods.
                    ServiceStatePid sp = serviceState.get(sn.trim().toLowerCase());
                    if (sp != null) {
                        status = sp.state;
                        // Both parsers store 0 when no PID was found, so 0 is treated the same as
                        // no process.
                        if (sp.processId != null && sp.processId != 0) {
                            pid = sp.processId;
                            break;
                        }
                    }
                }
            }
            if (pid != null) {
                // The same wrapper PID can be added twice when two applications share a service;
                // the resolver just emits both lines.
                pids.add(pid);
                appIdToPid.put(app.getApplicationId(), pid);
            }
            // The record is created even with no PID, keeping one entry per application with
            // status STOPPED when none of its names were found.
            ApplicationRuntimeInfo info = new ApplicationRuntimeInfo();
            info.setApplicationId(app.getApplicationId());
            info.setApplicationName(app.getApplicationName() != null ? app.getApplicationName() : app.getApplicationId());
            info.setStatus(status);
            if (pid != null) info.setProcessId(pid);
            result.add(info);
        }

        // Resolve wrappers to the actual java process (child) for CPU/memory
        Map<Long, Long> wrapperToEffective = resolveToJavaChildPids(pids);
        List<Long> effectivePids = new ArrayList<>();
        for (ApplicationRuntimeInfo info : result) {
            Long wrapperPid = info.getProcessId();
            if (wrapperPid == null) continue;
            // The record's processId is replaced, so callers see the resolved PID rather than the
            // service's own PID.
            Long effectivePid = wrapperToEffective.getOrDefault(wrapperPid, wrapperPid);
            info.setProcessId(effectivePid);
            // Deduplicated so each process is queried once even if several applications resolve to
            // it.
            if (!effectivePids.contains(effectivePid)) effectivePids.add(effectivePid);
        }

        // Query process stats using effective PIDs
        Map<Long, ProcessStats> processStats = new HashMap<>();
        if (!effectivePids.isEmpty()) {
            // wmic is tried only when Get-Process produced no entries at all; a partial
            // Get-Process result is kept as is.
            processStats = queryProcessStats(effectivePids);
            if (processStats.isEmpty()) {
                processStats = queryProcessStatsViaWmic(effectivePids);
            }
            if (log.isInfoEnabled()) {
                log.info("Runtime: {} PID(s) queried, {} process stat(s)", effectivePids.size(), processStats.size());
            }
        }

        // Attach process stats
        for (ApplicationRuntimeInfo info : result) {
            Long pid = info.getProcessId();
            if (pid == null) continue;
            // Boxed Long keys are compared with equals, so the lookup matches regardless of
            // instance identity.
            ProcessStats ps = processStats.get(pid);
            // A PID with no stats (for example, the process exited between queries) leaves the
            // time, CPU and memory fields unset.
            if (ps == null) continue;
            info.setLastRestartTime(ps.startTimeIso);
            info.setUptimeSeconds(ps.uptimeSeconds);
            info.setCpuPercent(ps.cpuPercent);
            info.setMemoryMB(ps.memoryMB);
        }

        return result;
    }

    /**
     * state is upper-cased text such as RUNNING or STOPPED from either query; processId 0 means no
     * running process.
     */
    private static class ServiceStatePid {
        String state;
        Long processId;
    }

    /**
     * Joins names with commas into the SVC_NAMES environment variable. The script splits them
     * again, doubles single quotes for the WQL filter and prints Name|State|ProcessId per service.
     * A name containing a comma would be split into two filter terms.
     */
    private Map<String, ServiceStatePid> queryServiceStateAndPid(List<String> serviceNames) {
        Map<String, ServiceStatePid> out = new HashMap<>();
        String namesArg = String.join(",", serviceNames);
        // Service names are passed via the SVC_NAMES environment variable and filtered with Get-CimInstance
        String script = "[Console]::OutputEncoding = [System.Text.Encoding]::UTF8\n"
            + "$names = $env:SVC_NAMES -split ',' | Where-Object { $_.Trim() -ne '' }\n"
            + "if ($names.Count -eq 0) { exit 0 }\n"
            + "$filter = ($names | ForEach-Object { \"Name = '\" + ($_ -replace \"'\", \"''\") + \"'\" }) -join ' OR '\n"
            + "Get-CimInstance Win32_Service -Filter $filter -ErrorAction SilentlyContinue | ForEach-Object { $_.Name + '|' + $_.State + '|' + $_.ProcessId }";
        try {
            ProcessBuilder pb = new ProcessBuilder(
                "powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-Command", script);
            // stderr is merged so one reader drains both streams; PowerShell error lines rarely
            // contain two bars and are mostly skipped by the parser.
            pb.redirectErrorStream(true);
            // Names travel in the environment rather than the script text, so they are never
            // spliced into PowerShell code.
            pb.environment().put("SVC_NAMES", namesArg);
            Process p = pb.start();
            // Ended after 10 s, as the other commands are, so a stalled query cannot block the read
            CompletableFuture.delayedExecutor(10, TimeUnit.SECONDS).execute(p::destroyForcibly);
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) continue;
                    // firstBar > 0 requires a nonempty name, and the second bar must follow it.
                    // Example: "Spooler|Running|1234" gives name spooler, state RUNNING, PID 1234.
                    // A non-numeric PID leaves 0.
                    int firstBar = line.indexOf('|');
                    int secondBar = line.indexOf('|', firstBar + 1);
                    if (firstBar > 0 && secondBar > firstBar) {
                        String name = line.substring(0, firstBar).trim();
                        String state = line.substring(firstBar + 1, secondBar).trim().toUpperCase();
                        String pidStr = line.substring(secondBar + 1).trim();
                        long pid = 0;
                        try { pid = Long.parseLong(pidStr); } catch (NumberFormatException ignored) {}
                        ServiceStatePid sp = new ServiceStatePid();
                        sp.state = state;
                        sp.processId = pid;
                        out.put(name.toLowerCase(), sp);
                    }
                }
            }
            // Called after the stream is fully read, so the process cannot block on a full pipe.
            // The exit code is used only in the log message.
            int exitCode = p.waitFor();
            if (out.isEmpty() && !serviceNames.isEmpty()) {
                log.debug("PowerShell Win32_Service returned no rows for {} service(s); exitCode={}. Check service names and CIM availability.", serviceNames.size(), exitCode);
            }
        } catch (Exception e) {
            // Any failure, including a start failure when powershell.exe is absent, returns
            // whatever rows were parsed before it.
            log.warn("Failed to query service state: {}", e.getMessage());
        }
        return out;
    }

    /**
     * Queries service state + PID using sc queryex, one call per service name.
     */
    private Map<String, ServiceStatePid> queryServiceStateWithScQueryEx(List<String> serviceNames) {
        Map<String, ServiceStatePid> out = new HashMap<>();
        // Matches output such as "STATE : 4 RUNNING", capturing the word after the numeric state
        // code.
        Pattern statePattern = Pattern.compile("STATE\\s*:\\s*\\d+\\s+(\\S+)", Pattern.CASE_INSENSITIVE);
        // Matches "PID : 1234"; only digits are captured, so the parse below receives a numeric
        // string.
        Pattern pidPattern = Pattern.compile("PID\\s*:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
        for (String name : serviceNames) {
            if (name == null || name.isBlank()) continue;
            String sn = name.trim();
            try {
                ProcessExecutor.ProcessResult result = ProcessExecutor.executeCommand(
                    "sc queryex \"" + sn + "\"", true, 10);
                String text = result.getOutput();
                // Defaults are set before matching, so output without a STATE line (for example,
                // an error message for an unknown service) still yields a STOPPED/0 entry. That
                // keeps the map non-empty unless every call throws IOException.
                ServiceStatePid sp = new ServiceStatePid();
                sp.state = "STOPPED";
                sp.processId = 0L;
                Matcher stateMatcher = statePattern.matcher(text);
                if (stateMatcher.find()) {
                    sp.state = stateMatcher.group(1).toUpperCase();
                }
                Matcher pidMatcher = pidPattern.matcher(text);
                if (pidMatcher.find()) {
                    sp.processId = Long.parseLong(pidMatcher.group(1).trim());
                }
                out.put(sn.toLowerCase(), sp);
            } catch (IOException e) {
                log.warn("sc queryex failed for service '{}': {}", sn, e.getMessage());
            }
        }
        return out;
    }

    /**
     * Any field may stay null when the source did not supply it; the caller copies all four as
     * they are.
     */
    private static class ProcessStats {
        String startTimeIso;
        Long uptimeSeconds;
        Double cpuPercent;
        Double memoryMB;
    }

    private Map<Long, ProcessStats> queryProcessStats(List<Long> pids) {
        Map<Long, ProcessStats> out = new HashMap<>();
        // Joins PIDs with commas, for example [1234, 5678] gives "1234,5678". Callers pass a
        // non-empty list, so the empty-string default is not reached from computeRuntimeForAll.
        String pidsArg = pids.stream().map(Object::toString).reduce((a, b) -> a + "," + b).orElse("");
        String script = "[Console]::OutputEncoding = [System.Text.Encoding]::UTF8\n"
            + "$pids = $env:PIDS -split ',' | ForEach-Object { [int]$_ } | Where-Object { $_ -gt 0 }\n"
            + "if ($pids.Count -eq 0) { exit 0 }\n"
            + "Get-Process -Id $pids -ErrorAction SilentlyContinue | ForEach-Object {\n"
            + "  $st = ''\n"
            + "  if ($_.StartTime) { $st = $_.StartTime.ToString('o') }\n"
            + "  $cpu = 0.0\n"
            + "  if ($null -ne $_.CPU) { $cpu = [double]$_.CPU }\n"
            + "  $mem = 0\n"
            + "  if ($null -ne $_.PrivateMemorySize64) { $mem = [int64]$_.PrivateMemorySize64 }\n"
            + "  $_.Id.ToString() + '|' + $cpu + '|' + $mem + '|' + $st\n"
            + "}";
        try {
            ProcessBuilder pb = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-Command", script);
            pb.redirectErrorStream(true);
            pb.environment().put("PIDS", pidsArg);
            Process p = pb.start();
            // Ended after 10 s, as the other commands are, so a stalled query cannot block the read
            CompletableFuture.delayedExecutor(10, TimeUnit.SECONDS).execute(p::destroyForcibly);
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) continue;
                    int firstBar = line.indexOf('|');
                    int secondBar = line.indexOf('|', firstBar + 1);
                    int thirdBar = line.indexOf('|', secondBar + 1);
                    // A valid line needs three bars: id|cpuSeconds|privateBytes|startTime. The
                    // start-time part may be empty when the script could not read it.
                    if (firstBar > 0 && secondBar > firstBar && thirdBar > secondBar) {
                        long pid = Long.parseLong(line.substring(0, firstBar).trim());
                        // Commas become dots so a comma decimal separator still parses. A number
                        // that fails to parse throws to the outer catch, which ends reading and
                        // returns the entries gathered so far.
                        double cpuSec = Double.parseDouble(line.substring(firstBar + 1, secondBar).trim().replace(',', '.'));
                        long privateBytes = Long.parseLong(line.substring(secondBar + 1, thirdBar).trim());
                        String startTimeIso = line.length() > thirdBar + 1 ? line.substring(thirdBar + 1).trim() : "";
                        ProcessStats ps = new ProcessStats();
                        ps.startTimeIso = startTimeIso.isEmpty() ? null : startTimeIso;
                        if (ps.startTimeIso != null) {
                            try {
                                // The script's round-trip 'o' format carries an offset, which
                                // Instant::from needs. Text it cannot convert leaves uptimeSeconds
                                // null but keeps the start string.
                                Instant start = DateTimeFormatter.ISO_DATE_TIME.parse(ps.startTimeIso, Instant::from);
                                ps.uptimeSeconds = ChronoUnit.SECONDS.between(start, Instant.now());
                            } catch (Exception ignored) { }
                        }
                        // Private bytes to MiB, for example 524288000 bytes gives 500.0.
                        ps.memoryMB = privateBytes / (1024.0 * 1024.0);
                        ps.cpuPercent = null;
                        // Average CPU over the process lifetime, not current load: total CPU
                        // seconds divided by uptime, scaled to a share of all cores. Example: 120
                        // s CPU over 600 s uptime on 4 cores gives 0.2 × 25 = 5.0 percent. It
                        // stays null when CPU is 0 or uptime is unknown.
                        if (cpuSec > 0 && ps.uptimeSeconds != null && ps.uptimeSeconds > 0) {
                            int cores = Runtime.getRuntime().availableProcessors();
                            ps.cpuPercent = (cpuSec / ps.uptimeSeconds) * (100.0 / Math.max(1, cores));
                        }
                        out.put(pid, ps);
                    }
                }
            }
            p.waitFor();
        } catch (Exception e) {
            log.warn("Failed to query process stats: {}", e.getMessage());
        }
        return out;
    }

    /**
     * For each service wrapper PID, finds the actual java process (descendant of the wrapper) and returns
     * wrapperPid -> effectivePid so CPU/memory are shown for the application, not the wrapper.
     */
    private Map<Long, Long> resolveToJavaChildPids(List<Long> parentPids) {
        Map<Long, Long> out = new HashMap<>();
        // No PowerShell call is made for an empty list.
        if (parentPids.isEmpty()) return out;
        String pidsArg = parentPids.stream().map(Object::toString).reduce((a, b) -> a + "," + b).orElse("");
        // The script loads all processes once and walks children recursively from each parent. The
        // scope is the parent plus its descendants. It picks the java.exe or javaw.exe with the
        // largest private page count (working set when that is missing), otherwise the largest
        // process in scope, possibly the wrapper itself, and prints parent|picked.
        String script = "[Console]::OutputEncoding = [System.Text.Encoding]::UTF8\n"
            + "$all = Get-CimInstance Win32_Process -ErrorAction SilentlyContinue | Select-Object ProcessId, ParentProcessId, Name, WorkingSetSize, PrivatePageCount\n"
            + "function Get-DescendantIds($parentId, $procs) {\n"
            + "  $children = @($procs | Where-Object { $_.ParentProcessId -eq $parentId } | ForEach-Object { $_.ProcessId })\n"
            + "  $result = @($children)\n"
            + "  foreach ($c in $children) { $result += Get-DescendantIds $c $procs }\n"
            + "  return $result\n"
            + "}\n"
            + "$parents = $env:PIDS -split ',' | ForEach-Object { [int]$_ } | Where-Object { $_ -gt 0 }\n"
            + "foreach ($p in $parents) {\n"
            + "  $descIds = Get-DescendantIds $p $all\n"
            + "  $scope = $all | Where-Object { $_.ProcessId -eq $p -or $descIds -contains $_.ProcessId }\n"
            + "  $score = { if ($null -ne $_.PrivatePageCount) { [double]$_.PrivatePageCount } elseif ($null -ne $_.WorkingSetSize) { [double]$_.WorkingSetSize } else { 0 } }\n"
            + "  $java = $scope | Where-Object { $_.Name -imatch '^java(w)?\\.exe$' } | Sort-Object $score -Descending | Select-Object -First 1\n"
            + "  $pick = $java\n"
            + "  if ($null -eq $pick) { $pick = $scope | Sort-Object $score -Descending | Select-Object -First 1 }\n"
            + "  if ($pick) { $p.ToString() + '|' + $pick.ProcessId } else { $p.ToString() + '|' + $p }\n"
            + "}";
        try {
            ProcessBuilder pb = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-Command", script);
            pb.redirectErrorStream(true);
            pb.environment().put("PIDS", pidsArg);
            Process proc = pb.start();
            // Ended after 10 s, as the other commands are, so a stalled query cannot block the read
            CompletableFuture.delayedExecutor(10, TimeUnit.SECONDS).execute(proc::destroyForcibly);
            try (BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    line = line.trim();
                    // Because stderr is merged, lines that look like PowerShell error text are
                    // dropped before parsing.
                    if (line.isEmpty() || line.startsWith("Get-") || line.contains("Exception") || line.contains("Error")) continue;
                    int sep = line.indexOf('|');
                    // The separator must be neither first nor last, so both halves are nonempty
                    // before parsing.
                    if (sep > 0 && sep < line.length() - 1) {
                        try {
                            long parent = Long.parseLong(line.substring(0, sep).trim());
                            long effective = Long.parseLong(line.substring(sep + 1).trim());
                            out.put(parent, effective);
                            if (effective != parent && log.isDebugEnabled()) {
                                log.debug("Resolved wrapper PID {} to Java PID {}", parent, effective);
                            }
                        } catch (NumberFormatException ignored) { }
                    }
                }
            }
            proc.waitFor();
            // If we didn't get a mapping for a parent, use the parent itself
            for (Long pid : parentPids) {
                if (!out.containsKey(pid)) {
                    out.put(pid, pid);
                    log.debug("No Java process found under wrapper PID {}, using wrapper for stats", pid);
                }
            }
        } catch (Exception e) {
            log.warn("Resolve Java child PIDs failed, using wrapper PIDs: {}", e.getMessage());
            // On any failure, every PID maps to itself, so stats are still gathered for the
            // wrapper processes.
            for (Long pid : parentPids) out.put(pid, pid);
        }
        return out;
    }

    /**
     * Fallback: query process stats via wmic, one call per PID.
     * Used when the Get-Process query returns no stats.
     */
    private Map<Long, ProcessStats> queryProcessStatsViaWmic(List<Long> pids) {
        Map<Long, ProcessStats> out = new HashMap<>();
        for (Long pid : pids) {
            // Null and 0 are skipped because 0 is the "no process" marker used elsewhere in this
            // class.
            if (pid == null || pid == 0) continue;
            try {
                // The /value format prints Key=Value lines, which the loop below parses.
                ProcessExecutor.ProcessResult result = ProcessExecutor.executeCommand(
                    "wmic process where processid=" + pid + " get ProcessId,PrivatePageCount,CreationDate /value",
                    true, 10);
                String text = result.getOutput() != null ? result.getOutput() : "";
                ProcessStats ps = new ProcessStats();
                ps.memoryMB = null;
                ps.uptimeSeconds = null;
                ps.startTimeIso = null;
                ps.cpuPercent = null;
                Long privateBytes = null;
                String creationStr = null;
                // Splitting on an optional carriage return handles CRLF output; the blank lines
                // wmic emits are skipped.
                String[] lines = text.split("\\r?\\n");
                for (String raw : lines) {
                    String line = raw.trim();
                    if (line.isEmpty()) continue;
                    int eq = line.indexOf('=');
                    if (eq <= 0) continue;
                    String key = line.substring(0, eq).trim();
                    String val = line.substring(eq + 1).trim();
                    // Empty values are skipped, so a property wmic left blank stays null rather
                    // than failing a parse.
                    if (val.isEmpty()) continue;
                    if ("PrivatePageCount".equalsIgnoreCase(key)) {
                        try { privateBytes = Long.parseLong(val); } catch (NumberFormatException ignored) { }
                    } else if ("CreationDate".equalsIgnoreCase(key)) {
                        creationStr = val;
                    }
                }
                if (privateBytes != null) {
                    ps.memoryMB = privateBytes / (1024.0 * 1024.0);
                }
                // The length check guards the fixed-width substrings; characters after the first
                // 14 (fractional seconds and offset) are ignored.
                if (creationStr != null && creationStr.length() >= 14) {
                    // CreationDate starts with yyyyMMddHHmmss in local time
                    String c14 = creationStr.substring(0, 14);
                    try {
                        int year = Integer.parseInt(c14.substring(0, 4));
                        int month = Integer.parseInt(c14.substring(4, 6));
                        int day = Integer.parseInt(c14.substring(6, 8));
                        int hour = Integer.parseInt(c14.substring(8, 10));
                        int min = Integer.parseInt(c14.substring(10, 12));
                        int sec = Integer.parseInt(c14.substring(12, 14));
                        // Interpreted in the JVM's default zone, so the result depends on the JVM
                        // zone matching the zone wmic reported in.
                        Instant start = LocalDateTime.of(year, month, day, hour, min, sec)
                            .atZone(ZoneId.systemDefault()).toInstant();
                        ps.uptimeSeconds = ChronoUnit.SECONDS.between(start, Instant.now());
                        // Formatted in UTC with a Z suffix, unlike the Get-Process path, which
                        // keeps the local offset in startTimeIso.
                        ps.startTimeIso = DateTimeFormatter.ISO_INSTANT.format(start);
                    } catch (NumberFormatException | StringIndexOutOfBoundsException ignored) { }
                }
                // A PID is stored only when memory or uptime was recovered; cpuPercent is always
                // null on this path.
                if (ps.memoryMB != null || ps.uptimeSeconds != null) {
                    out.put(pid, ps);
                }
            } catch (IOException e) {
                // A failed wmic call skips only that PID; the others are still queried.
                log.debug("wmic process failed for PID {}: {}", pid, e.getMessage());
            }
        }
        return out;
    }
}
