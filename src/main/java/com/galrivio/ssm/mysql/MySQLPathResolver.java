package com.galrivio.ssm.mysql;

import com.galrivio.ssm.util.ProcessExecutor;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves MySQL configuration file (my.ini) path from the Windows Service.
 * Strategy:
 * 1. Query service via 'sc qc <service>' to get BINARY_PATH_NAME.
 * 2. Parse exe path; base directory -> expect RunMySQLService.bat alongside or under subfolder.
 * 3. Parse the bat file for --defaults-file="<path>".
 */
public class MySQLPathResolver {

    private static final Logger logger = LoggerFactory.getLogger(MySQLPathResolver.class);

    /**
     * Every failure returns null: sc error, no BINARY_PATH_NAME, no parent directory, no bat file,
     * or no --defaults-file. Exceptions are logged and never thrown.
     */
    public String resolveMyIniPath(String serviceName) {
        try {
            String exePath = resolveServiceExecutablePath(serviceName);
            if (exePath == null) return null;
            Path exe = Paths.get(exePath);
            // getParent is null when the executable path has no directory part, for example a bare
            // "mysqld.exe".
            Path baseDir = exe.getParent();
            if (baseDir == null) return null;

            // Try to find RunMySQLService.bat in base directory or up to three levels down
            Path batPath = findRunMySQLServiceBat(baseDir);
            if (batPath == null) {
                logger.warn("RunMySQLService.bat not found under {}", baseDir);
                return null;
            }
            return parseDefaultsFilePath(batPath);
        } catch (Exception e) {
            logger.warn("Failed to resolve my.ini path: {}", e.getMessage());
            return null;
        }
    }

    private String resolveServiceExecutablePath(String serviceName) throws IOException {
        ProcessExecutor.ProcessResult res = ProcessExecutor.executeCommand("sc qc " + serviceName, true);
        if (!res.isSuccessful()) {
            logger.warn("sc qc failed for {} (exit {}): {}", serviceName, res.getExitCode(), res.getOutput());
            return null;
        }
        String out = res.getOutput();
        // Look for lines like: BINARY_PATH_NAME   : "C:\\xampp\\mysql\\bin\\mysqld.exe" --defaults-file=...
        for (String line : out.split("\r?\n")) {
            // Only the first ':' is cut off, which is the one after the label, so a drive colon
            // stays. For BINARY_PATH_NAME : "C:\xampp\mysql\bin\mysqld.exe" --x the quoted group
            // gives C:\xampp\mysql\bin\mysqld.exe. The first matching line wins.
            if (line.toUpperCase().contains("BINARY_PATH_NAME")) {
                // Extract the quoted path if the value starts with one
                String trimmed = line.substring(line.indexOf(':') + 1).trim();
                // Only a quote at the start encloses the path; a later one belongs to an argument
                Matcher q = Pattern.compile("^\"([^\"]+)\"").matcher(trimmed);
                if (q.find()) return q.group(1);
                // Else up to first space could be .exe path
                Matcher exe = Pattern.compile("^([^\\s]+?\\.exe)").matcher(trimmed);
                if (exe.find()) return exe.group(1);
            }
        }
        return null;
    }

    private Path findRunMySQLServiceBat(Path baseDir) throws IOException {
        // Direct child
        Path direct = baseDir.resolve("RunMySQLService.bat");
        // The walk below counts baseDir as depth 0, so a match can sit at most two folders deeper,
        // as in baseDir/a/b/RunMySQLService.bat. The name is compared ignoring case, and the first
        // file met in walk order is returned.
        if (Files.exists(direct)) return direct;

        // Deeper scan, limited to three levels
        try (Stream<Path> stream = Files.walk(baseDir, 3)) {
            return stream
                .filter(Files::isRegularFile)
                .filter(p -> p.getFileName().toString().equalsIgnoreCase("RunMySQLService.bat"))
                .findFirst()
                .orElse(null);
        }
    }

    private String parseDefaultsFilePath(Path batPath) {
        try (BufferedReader reader = Files.newBufferedReader(batPath, StandardCharsets.UTF_8)) {
            // The quoted form is checked before the bare one on each line. For
            // --defaults-file="C:\my sql\my.ini" the result is C:\my sql\my.ini, while the bare
            // pattern alone would stop at "C:\my. The first line holding either form wins. A read
            // or decoding error returns null.
            Pattern pQuoted = Pattern.compile("--defaults-file=\"([^\"]+)\"");
            Pattern pBare = Pattern.compile("--defaults-file=([^\\s]+)");
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m1 = pQuoted.matcher(line);
                if (m1.find()) return m1.group(1);
                Matcher m2 = pBare.matcher(line);
                if (m2.find()) return m2.group(1);
            }
        } catch (IOException e) {
            logger.warn("Failed reading {}: {}", batPath, e.getMessage());
        }
        return null;
    }
}
