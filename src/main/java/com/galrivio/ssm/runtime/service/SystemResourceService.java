/*
 * Builds a snapshot of the host name, CPU load, physical memory, per-volume disk space and disk
 * activity, and serves it from a time-limited cache. getSystemResources checks the cache and,
 * under the instance lock, calls collect, which fills CPU and memory from the OS MXBean, lists
 * volumes, then adds I/O figures to those same DiskInfo objects. On Windows, volumes come from
 * file roots and I/O from one PowerShell Get-Counter run; elsewhere, volumes come from file stores
 * and I/O from two /proc/diskstats reads joined to /proc/mounts. Each step catches its own
 * failures, so one failing source leaves only its fields unfilled.
 */
package com.galrivio.ssm.runtime.service;

import com.galrivio.ssm.runtime.dto.DiskInfo;
import com.galrivio.ssm.runtime.dto.SystemResourceInfo;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Collects system resource metrics (CPU, memory, disk) using
 * {@link OperatingSystemMXBean} and the file-system API.
 * Disk I/O activity is read via PowerShell on Windows and /proc on Linux.
 * The metrics reflect the JVM host OS (i.e. the container when running in Docker).
 *
 * <p>Result is cached for {@code cache-ttl-seconds} seconds (at least 2) to avoid
 * recalculating on every poll.</p>
 */
@Service
public class SystemResourceService {

    private static final Logger log = LoggerFactory.getLogger(SystemResourceService.class);

    /** Whether the JVM host OS is Windows. */
    private static final boolean IS_WINDOWS = System.getProperty("os.name", "").toLowerCase().contains("win");

    /**
     * Cache lifetime in seconds, default 5; getSystemResources treats any value below 2, including
     * zero or negative, as 2.
     */
    @Value("${ssm.system-resources.cache-ttl-seconds:5}")
    private int cacheTtlSeconds;

    /**
     * Both fields are volatile so the lock-free check in getSystemResources sees values written
     * inside the synchronized block.
     */
    private volatile SystemResourceInfo cached;
    private volatile long cachedAtMs;

    /**
     * With the default TTL, ttlMs is 5000: a call 4999 ms after the last refresh returns the
     * cached object, while a call at 5000 ms or later recollects.
     */
    public SystemResourceInfo getSystemResources() {
        long now = System.currentTimeMillis();
        long ttlMs = Math.max(cacheTtlSeconds, 2) * 1000L;
        if (cached != null && (now - cachedAtMs) < ttlMs) {
            return cached;
        }
        synchronized (this) {
            // Re-checked after taking the lock because another thread may have refreshed the cache
            // while this one waited, so waiting threads reuse that result instead of collecting
            // again.
            if (cached != null && (System.currentTimeMillis() - cachedAtMs) < ttlMs) {
                return cached;
            }
            SystemResourceInfo info = collect();
            cached = info;
            // The timestamp is taken after collect returns, so the TTL counts from the end of
            // collection, which on Linux includes a 500 ms sleep.
            cachedAtMs = System.currentTimeMillis();
            return info;
        }
    }

    // ── Core collection ─────────────────────────────────────────────────────

    private SystemResourceInfo collect() {
        SystemResourceInfo info = new SystemResourceInfo();
        try {
            info.setHostname(InetAddress.getLocalHost().getHostName());
        } catch (Exception e) {
            info.setHostname("unknown");
        }

        collectCpuAndMemory(info);
        List<DiskInfo> disks = collectDiskSpace();
        // Must run after collectDiskSpace because it only annotates existing DiskInfo entries,
        // matched by label on Windows and by path on Linux.
        collectDiskIo(disks);
        info.setDisks(disks);
        return info;
    }

    // ── CPU + Memory via OperatingSystemMXBean ──────────────────────────────

    private void collectCpuAndMemory(SystemResourceInfo info) {
        try {
            OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

            // System-wide CPU load (0.0 – 1.0); negative if unavailable
            double cpuLoad = osBean.getCpuLoad();
            // A negative load leaves cpuPercent unset; otherwise it is rounded to one decimal,
            // e.g. 0.4567 becomes 456.7, rounds to 457, and gives 45.7.
            if (cpuLoad >= 0) {
                info.setCpuPercent(Math.round(cpuLoad * 1000.0) / 10.0);
            }

            long totalMem = osBean.getTotalMemorySize();   // physical RAM visible to the container
            long freeMem  = osBean.getFreeMemorySize();
            // Used memory is total minus free; both MB values truncate by integer division.
            long usedMem  = totalMem - freeMem;
            long totalMB  = totalMem / (1024 * 1024);
            long usedMB   = usedMem / (1024 * 1024);
            info.setMemoryTotalMB(totalMB);
            info.setMemoryUsedMB(usedMB);
            if (totalMB > 0) {
                // Example: 3000 MB used of 8000 MB gives 3000000 / 8000 = 375, then 37.5 percent;
                // the totalMB check avoids dividing by zero.
                info.setMemoryPercent(Math.round((double) usedMB * 1000 / totalMB) / 10.0);
            }
        } catch (Exception e) {
            // Any exception here, including a failing cast of the MXBean, leaves the CPU and
            // memory fields unset and only logs a warning.
            log.warn("Failed to read OS memory/CPU via MXBean: {}", e.getMessage());
        }
    }

    // ── Disk space via java.nio.file API (cross-platform) ───────────────────

    private List<DiskInfo> collectDiskSpace() {
        List<DiskInfo> disks = new ArrayList<>();
        // Tracks paths already added so a volume reported twice appears once in the result.
        Set<String> seen = new LinkedHashSet<>();
        if (IS_WINDOWS) {
            // On Windows, enumerate drive letters (C:\, D:\, ...) via File roots
            for (File root : File.listRoots()) {
                long total = root.getTotalSpace();
                // Roots reporting no size are skipped, which also keeps the percentage division
                // below nonzero.
                if (total <= 0) continue;
                String path = root.getAbsolutePath();
                if (!seen.add(path)) continue;
                DiskInfo d = new DiskInfo();
                d.setPath(path);
                // Keeps the first two characters, e.g. "C:\" becomes "C:", which is the form
                // collectDiskIoWindows compares with counter instance names.
                String letter = path.length() >= 2 ? path.substring(0, 2) : path;
                d.setLabel(letter);
                // Usable space is what this JVM may write, so space the OS reserves counts as
                // used.
                long used = total - root.getUsableSpace();
                // Integer division truncates, so a volume under 1 GiB reports 0 GB.
                d.setTotalGB(total / (1024L * 1024 * 1024));
                d.setUsedGB(used / (1024L * 1024 * 1024));
                // Example: 120e9 bytes used of 500e9 gives 240.0, rounded to 240, then 24.0
                // percent.
                d.setUsedPercent(Math.round((double) used * 1000L / total) / 10.0);
                disks.add(d);
            }
        } else {
            // On Linux / Docker, enumerate mounted file systems (skip pseudo file systems)
            try {
                FileSystem fs = FileSystems.getDefault();
                for (FileStore store : fs.getFileStores()) {
                    long total = store.getTotalSpace();
                    if (total <= 0) continue;
                    String fsType = store.type();
                    // Memory-backed and kernel pseudo file systems are dropped so only real
                    // storage is listed.
                    if (fsType.startsWith("tmpfs") || fsType.startsWith("devtmpfs")
                            || fsType.equals("proc") || fsType.equals("sysfs")
                            || fsType.equals("cgroup") || fsType.equals("cgroup2")) continue;
                    String name = store.toString();
                    // Takes the text before the first "(" of the store's string form, e.g. "/data
                    // (/dev/sdb1)" gives "/data"; collectDiskIoLinux matches I/O figures against
                    // this path.
                    String mountPoint = name.contains("(") ? name.substring(0, name.indexOf('(')).trim() : name;
                    if (!seen.add(mountPoint)) continue;
                    DiskInfo d = new DiskInfo();
                    d.setPath(mountPoint);
                    // On Linux the label is the store's name and is not used for I/O matching.
                    d.setLabel(store.name());
                    long usable = store.getUsableSpace();
                    long used = total - usable;
                    d.setTotalGB(total / (1024L * 1024 * 1024));
                    d.setUsedGB(used / (1024L * 1024 * 1024));
                    d.setUsedPercent(Math.round((double) used * 1000L / total) / 10.0);
                    disks.add(d);
                }
            } catch (Exception e) {
                // An exception stops the enumeration, but stores already added stay in the
                // returned list.
                log.warn("Failed to enumerate file stores: {}", e.getMessage());
            }
        }
        return disks;
    }

    // ── Disk I/O via platform counters ──────────────────────────────────────

    /**
     * Collects per-drive/per-disk I/O activity percentage.
     * <ul>
     *   <li><b>Windows:</b> PowerShell {@code Get-Counter} for LogicalDisk counters</li>
     *   <li><b>Linux / Docker:</b> Parses /proc/diskstats for io_ticks deltas</li>
     * </ul>
     */
    private void collectDiskIo(List<DiskInfo> disks) {
        // With no disks there is nothing to annotate, so no PowerShell process is started and no
        // sampling sleep happens.
        if (disks.isEmpty()) return;
        if (IS_WINDOWS) {
            collectDiskIoWindows(disks);
        } else {
            collectDiskIoLinux(disks);
        }
    }

    private void collectDiskIoWindows(List<DiskInfo> disks) {
        try {
            // Output: one line per counter sample, format "counterPath|value"
            String script =
                "[Console]::OutputEncoding = [System.Text.Encoding]::UTF8\n" +
                "$counters = @(\n" +
                "  '\\LogicalDisk(*)\\% Disk Time',\n" +
                "  '\\LogicalDisk(*)\\Current Disk Queue Length'\n" +
                ")\n" +
                "try {\n" +
                "  $data = Get-Counter -Counter $counters -ErrorAction Stop\n" +
                "  foreach ($s in $data.CounterSamples) {\n" +
                "    $s.Path + '|' + $s.CookedValue\n" +
                "  }\n" +
                "} catch {\n" +
                "  Write-Output 'ERROR'\n" +
                "}";

            // Error output is merged into standard output, so any stderr lines pass through the
            // same parser and are dropped when they lack a "|" or a counter path.
            ProcessBuilder pb = new ProcessBuilder(
                "powershell.exe", "-NoProfile", "-NonInteractive",
                "-ExecutionPolicy", "Bypass", "-Command", script);
            pb.redirectErrorStream(true);
            Process p = pb.start();

            Map<String, Double> diskTime = new HashMap<>();
            Map<String, Double> queueLen = new HashMap<>();
            // Applied to the lower-cased path, e.g. "\\host\logicaldisk(c:)\% disk time" gives
            // instance "c:" and counter "% disk time".
            Pattern pat = Pattern.compile("\\\\logicaldisk\\(([^)]+)\\)\\\\(.+)$",
                Pattern.CASE_INSENSITIVE);

            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || "ERROR".equals(line)) continue;
                    // The last "|" separates the value, so a path containing "|" still parses; a
                    // missing separator or empty path skips the line.
                    int sep = line.lastIndexOf('|');
                    if (sep <= 0) continue;
                    String path = line.substring(0, sep).trim().toLowerCase();
                    double val;
                    try {
                        // Commas are turned into dots so values printed with a comma decimal, e.g.
                        // "12,5", parse as 12.5.
                        val = Double.parseDouble(line.substring(sep + 1).trim().replace(',', '.'));
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    Matcher m = pat.matcher(path);
                    if (!m.find()) continue;
                    // Upper-cased so it equals the label key built below, e.g. "C:".
                    String instance = m.group(1).toUpperCase();
                    String counter  = m.group(2).trim().toLowerCase();
                    // The aggregate instance is skipped because it matches no single drive.
                    if ("_total".equalsIgnoreCase(instance)) continue;
                    if (counter.contains("% disk time")) {
                        // Disk time is capped at 100 percent before storing.
                        diskTime.put(instance, Math.min(val, 100.0));
                    } else if (counter.contains("queue length")) {
                        queueLen.put(instance, val);
                    }
                }
            }
            p.waitFor();

            // Match counter instances to discovered disk labels
            for (DiskInfo d : disks) {
                // Strips backslashes and upper-cases the label, so "C:" maps to counter instance
                // "C:"; drives without matching samples keep their I/O fields unset.
                String key = d.getLabel() != null
                    ? d.getLabel().replace("\\", "").toUpperCase() : "";
                if (diskTime.containsKey(key)) {
                    d.setActivePercent(Math.round(diskTime.get(key) * 10.0) / 10.0);
                }
                if (queueLen.containsKey(key)) {
                    // Queue length is rounded to two decimals, e.g. 0.1234 becomes 0.12.
                    d.setQueueLength(Math.round(queueLen.get(key) * 100.0) / 100.0);
                }
            }

        } catch (Exception e) {
            log.debug("Failed to collect Windows disk I/O counters: {}", e.getMessage());
        }
    }

    /** Linux / Docker: read /proc/diskstats with two samples to compute active% delta. */
    private void collectDiskIoLinux(List<DiskInfo> disks) {
        try {
            // Build mapping from /proc/mounts: device -> mount point
            Map<String, String> devToMount = parseLinuxMounts();

            // Sample io_ticks twice, 500 ms apart
            Map<String, Long> snap1 = readDiskstatsIoTicks();
            // This sleep runs while getSystemResources holds the instance lock, so concurrent
            // callers wait at least 500 ms during a refresh.
            Thread.sleep(500);
            Map<String, Long> snap2 = readDiskstatsIoTicks();

            // active% = delta(io_ticks in ms) / elapsed interval (500ms) * 100
            for (Map.Entry<String, Long> e : snap2.entrySet()) {
                String dev = e.getKey();
                Long t1 = snap1.get(dev);
                // Devices missing from the first sample have no baseline and get no activity
                // value.
                if (t1 == null) continue;
                long deltaMs = e.getValue() - t1;
                // Example: io_ticks rising by 200 ms over the 500 ms interval gives 40 percent;
                // the cap keeps timing jitter from exceeding 100.
                double activePercent = Math.min(deltaMs / 500.0 * 100.0, 100.0);
                // Try to associate with a disk entry via device name
                String mount = devToMount.get(dev);
                // Devices with no mount entry, such as a whole disk "sda" whose partition "sda1"
                // is the one mounted, are skipped.
                if (mount == null) continue;
                for (DiskInfo d : disks) {
                    // Only the first disk with an equal path is updated.
                    if (mount.equals(d.getPath())) {
                        d.setActivePercent(Math.round(activePercent * 10.0) / 10.0);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            log.debug("Failed to collect Linux disk I/O stats: {}", e.getMessage());
        }
    }

    /**
     * Reads io_ticks (ms) for each device from /proc/diskstats.
     * Field index 12 (0-based after splitting on whitespace, minor at 1):
     *   [0]=major [1]=minor [2]=device [3]=reads [4]=reads-merged
     *   [5]=sectors-read [6]=ms-reading [7]=writes [8]=writes-merged
     *   [9]=sectors-written [10]=ms-writing [11]=io-in-progress [12]=io_ticks
     */
    private Map<String, Long> readDiskstatsIoTicks() {
        // A missing file yields an empty map, so no disk gets an activity value.
        Map<String, Long> out = new HashMap<>();
        File f = new File("/proc/diskstats");
        if (!f.exists()) return out;
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                // Lines with fewer than 13 fields lack the io_ticks column and are skipped.
                if (parts.length < 13) continue;
                String devName = parts[2];
                // Skip loop, RAM and device-mapper devices
                if (devName.startsWith("loop") || devName.startsWith("ram") || devName.startsWith("dm-")) continue;
                try {
                    // A non-numeric io_ticks value drops only that device.
                    long ioTicks = Long.parseLong(parts[12]);
                    out.put(devName, ioTicks);
                } catch (NumberFormatException ignored) {}
            }
        } catch (IOException e) {
            log.debug("Could not read /proc/diskstats: {}", e.getMessage());
        }
        return out;
    }

    /** Reads /proc/mounts to map /dev/<device> to mount point path. */
    private Map<String, String> parseLinuxMounts() {
        Map<String, String> devToMount = new HashMap<>();
        File f = new File("/proc/mounts");
        if (!f.exists()) return devToMount;
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length < 2) continue;
                String dev   = parts[0];
                String mount = parts[1];
                // Only map /dev/ devices to their base name
                if (!dev.startsWith("/dev/")) continue;
                String devName = dev.substring("/dev/".length());
                // If a device is mounted at several points, the last line in /proc/mounts wins, so
                // I/O is attributed only to that path.
                devToMount.put(devName, mount);
            }
        } catch (IOException e) {
            log.debug("Could not read /proc/mounts: {}", e.getMessage());
        }
        return devToMount;
    }
}
