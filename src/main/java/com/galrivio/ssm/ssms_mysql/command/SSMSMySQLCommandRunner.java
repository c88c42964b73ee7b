package com.galrivio.ssm.ssms_mysql.command;

import com.galrivio.ap.decryptor.rsa.IRSADecryptor;
import com.galrivio.ap.decryptor.rsa.RSADecryptor;
import com.galrivio.ssm.ssms_mysql.SSMSMySQLConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the SQL files of the SQL folder, in name order, against the local MySQL server.
 * A .enc file (from POST /api/sql/encrypt) is decrypted first; a .sql file runs as it is.
 * What each file gave, or its error, is appended to the MySQL command log.
 */
public class SSMSMySQLCommandRunner {

    private static final Logger logger = LoggerFactory.getLogger(SSMSMySQLCommandRunner.class);
    private static final String SSMS_LOG_FOLDER = "ssms-mysql-logs";
    private static final String LOG_FILE_NAME = "mysql-commands.log";
    private static final DateTimeFormatter LOG_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final boolean ssmsMode;
    private final SSMSMySQLConfig config;
    private final IRSADecryptor decryptor = new RSADecryptor();

    public SSMSMySQLCommandRunner(boolean ssmsMode, SSMSMySQLConfig config) {
        this.ssmsMode = ssmsMode;
        this.config = config;
    }

    public void runCommands() throws Exception {
        Path sqlFolder = Paths.get(config.getSsms().getSqlFolder());
        // A missing folder is not an error; the method only logs and returns.
        if (!Files.isDirectory(sqlFolder)) {
            logger.info("SQL folder not found, nothing to run: {}", sqlFolder.toAbsolutePath());
            return;
        }
        List<Path> files;
        try (Stream<Path> list = Files.list(sqlFolder)) {
            // matches needs the whole lowercased name to fit, so "a.sql" and "B.ENC" pass while
            // "a.sql.bak" does not. Sorting compares path strings, so "10.sql" runs before
            // "2.sql".
            files = list.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase().matches(".*\\.(sql|enc)"))
                    .sorted()
                    .collect(Collectors.toList());
        }
        if (files.isEmpty()) {
            logger.info("No .sql or .enc files in {}", sqlFolder.toAbsolutePath());
            return;
        }

        logger.info("Running {} SQL file(s) from {} (SSMS mode: {})", files.size(), sqlFolder.toAbsolutePath(), ssmsMode);
        SSMSMySQLConfig.Database db = config.getDatabase();
        // allowMultiQueries lets a single execute call run a file that holds several
        // semicolon-separated statements. The URL names no database, so each file has to select or
        // qualify its own schema.
        String url = "jdbc:mysql://127.0.0.1:" + db.getPort() + "/?allowMultiQueries=true";
        // All files share this one connection, which is closed after the last file. If connecting
        // fails, the exception leaves runCommands before any file runs.
        try (Connection connection = DriverManager.getConnection(url, db.getUsername(), db.getPassword())) {
            for (Path file : files) {
                runFile(connection, file);
            }
        }
    }

    private void runFile(Connection connection, Path file) throws IOException {
        String name = file.getFileName().toString();
        try {
            String sql = Files.readString(file, StandardCharsets.UTF_8);
            if (name.toLowerCase().endsWith(".enc")) {
                // trim removes surrounding whitespace, such as a trailing newline, before the
                // encrypted text is decrypted.
                sql = decryptor.rsaDecrypt(sql.trim(), false);
            }
            StringBuilder result = new StringBuilder();
            try (Statement statement = connection.createStatement()) {
                // execute returns true when the first result is a result set. The loop then
                // follows getMoreResults until there is neither a result set nor an update count.
                // For example, "CREATE TABLE t(a INT); INSERT INTO t VALUES (1),(2); SELECT * FROM
                // t" produces " [1] 0 affected [2] 2 affected [3] 2 row(s)".
                boolean isResultSet = statement.execute(sql);
                int statementNo = 1;
                while (true) {
                    if (isResultSet) {
                        int rows = 0;
                        try (ResultSet rs = statement.getResultSet()) {
                            while (rs.next()) {
                                rows++;
                            }
                        }
                        result.append(" [").append(statementNo).append("] ").append(rows).append(" row(s)");
                    } else {
                        int count = statement.getUpdateCount();
                        // Under JDBC, "no result set" together with an update count of -1 means
                        // every result has been read; this is the only exit from the loop.
                        if (count == -1) {
                            break;
                        }
                        result.append(" [").append(statementNo).append("] ").append(count).append(" affected");
                    }
                    statementNo++;
                    isResultSet = statement.getMoreResults();
                }
            }
            log(name + ": OK" + result);
            logger.info("SQL file {} executed", name);
        } catch (Exception e) {
            log(name + ": ERROR " + e.getMessage());
            logger.error("SQL file {} failed: {}", name, e.getMessage());
        }
    }

    private void log(String line) throws IOException {
        // The relative folder resolves against the process's working directory. CREATE plus APPEND
        // make lines pile up across runs, for example "2024-01-31 08:00:00 - a.sql: OK [1] 2
        // affected".
        Path logFolder = Paths.get(SSMS_LOG_FOLDER);
        Files.createDirectories(logFolder);
        Files.writeString(logFolder.resolve(LOG_FILE_NAME),
                LocalDateTime.now().format(LOG_TIME) + " - " + line + System.lineSeparator(),
                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
