/*
 * Locates the product installation directory and reports which of its components exist there. scan
 * resolves a root through resolveInstallationRoot, checks that it is a directory, reads product
 * metadata from installation.conf in that root, and runs a fixed list of detectors. Each detector
 * fills one PaComponentInfo and sets the target path, executable and config names only when its
 * marker files exist. Host environment values supply the preferred root, the media server location
 * and the data directory used for the database check, while the ssm.pa.installation-path property
 * is a further root candidate. Missing metadata or absent components do not fail the scan; only an
 * unresolvable or non-directory root does.
 */
package com.galrivio.ssm.service;

import com.galrivio.ssm.dto.PaComponentInfo;
import com.galrivio.ssm.dto.PaScanRequest;
import com.galrivio.ssm.dto.PaScanResponse;
import com.galrivio.ssm.dto.ProductInfo;
import com.galrivio.ssm.util.Constants;
import com.galrivio.ssm.util.HostEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * PA Scan Service: resolves PA installation root, reads installation.conf, and detects
 * PA components.
 */
@Service
public class PaScanService implements IPaScanService {

    private static final Logger logger = LoggerFactory.getLogger(PaScanService.class);

    private final HostEnvironment hostEnv;

    /**
     * The empty default after the colon makes this an empty string when the property is unset;
     * blank values are skipped during root resolution.
     */
    @Value("${ssm.pa.installation-path:}")
    private String configInstallationPath;

    public PaScanService(HostEnvironment hostEnv) {
        this.hostEnv = hostEnv;
    }

    @Override
    public PaScanResponse scan(PaScanRequest request) {
        // The request path is only the third candidate, so it matters only when the environment
        // and property values are missing or invalid.
        String root = resolveInstallationRoot(request != null ? request.getInstallationPath() : null);
        if (root == null || root.isEmpty()) {
            return new PaScanResponse(false,
                "Installation root could not be resolved. Set PA_USER_INSTALL_DIR, ssm.pa.installation-path, or provide installationPath in the request.",
                null, new ArrayList<>());
        }
        File rootDir = new File(root);
        if (!rootDir.exists() || !rootDir.isDirectory()) {
            return new PaScanResponse(false,
                "Installation path does not exist or is not a directory: " + root,
                null, new ArrayList<>());
        }
        // Converted to an absolute path so the metadata root and every component path derived from
        // it are absolute.
        root = rootDir.getAbsolutePath();
        logger.info("PA scan using root: {}", root);

        ProductInfo product = loadProductInfo(root);
        List<PaComponentInfo> components = detectComponents(root);
        return new PaScanResponse(true, "Scan completed.", product, components);
    }

    /**
     * Resolve the PA installation root: env PA_USER_INSTALL_DIR, then config, then request, then default paths.
     */
    private String resolveInstallationRoot(String requestPath) {
        // Precedence is the host environment value, then the configured property, then the request
        // path, then default locations. Each candidate is trimmed and used only if it is an
        // existing directory; otherwise the next is tried, so a valid environment value overrides
        // an explicit request path.
        String fromEnv = hostEnv.getPaInstallDirectory();
        if (fromEnv != null && !fromEnv.trim().isEmpty()) {
            File f = new File(fromEnv.trim());
            if (f.exists() && f.isDirectory()) {
                return f.getAbsolutePath();
            }
        }
        if (configInstallationPath != null && !configInstallationPath.trim().isEmpty()) {
            File f = new File(configInstallationPath.trim());
            if (f.exists() && f.isDirectory()) {
                return f.getAbsolutePath();
            }
        }
        if (requestPath != null && !requestPath.trim().isEmpty()) {
            File f = new File(requestPath.trim());
            if (f.exists() && f.isDirectory()) {
                return f.getAbsolutePath();
            }
        }
        // Null here makes scan report that the root could not be resolved.
        String fromDefaults = tryDefaultPaInstallationPaths();
        if (fromDefaults != null) {
            return fromDefaults;
        }
        return null;
    }

    /**
     * Try default locations for PA installation (the root, or one of its subdirectories, contains installation.conf).
     */
    private String tryDefaultPaInstallationPaths() {
        // Picks two fixed base directories by OS name: any name containing win uses the
        // program-files locations, every other OS the two Unix ones.
        String os = System.getProperty("os.name", "").toLowerCase();
        File[] roots;
        if (os.contains("win")) {
            roots = new File[] {
                new File("C:/Program Files/SICK/Analytics Solutions"),
                new File("C:/Program Files/SICK")
            };
        } else {
            roots = new File[] {
                new File("/opt/sick"),
                new File("/usr/local/sick")
            };
        }
        // Bases are tried in order and the first hit wins, so the more specific first base is
        // preferred over its parent.
        for (File root : roots) {
            if (!root.exists() || !root.isDirectory()) {
                continue;
            }
            String found = findPaRootWithInstallationConf(root);
            if (found != null) {
                logger.info("Using default PA installation path: {}", found);
                return found;
            }
        }
        return null;
    }

    /**
     * Searches one level only: the directory itself, then its immediate subdirectories, so deeper
     * installations are not found. listFiles gives no defined order, so with several matching
     * children which one is picked is unspecified.
     */
    private String findPaRootWithInstallationConf(File dir) {
        File confInDir = new File(dir, "installation.conf");
        if (confInDir.exists() && confInDir.isFile()) {
            return dir.getAbsolutePath();
        }
        File[] children = dir.listFiles(File::isDirectory);
        // listFiles returns null when the directory cannot be listed, which is treated as no
        // match.
        if (children == null) {
            return null;
        }
        for (File child : children) {
            File conf = new File(child, "installation.conf");
            if (conf.exists() && conf.isFile()) {
                return child.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Always returns a ProductInfo with the root set; the other fields are filled only when
     * installation.conf exists and can be read.
     */
    private ProductInfo loadProductInfo(String root) {
        ProductInfo info = new ProductInfo();
        info.setInstallationRoot(root);
        File conf = new File(root, "installation.conf");
        if (!conf.exists()) {
            logger.debug("installation.conf not found at {}", conf.getAbsolutePath());
            return info;
        }
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(conf)) {
            // Decodes the file as UTF-8 through a Reader, instead of the ISO-8859-1 decoding
            // Properties applies to a raw stream.
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.warn("Failed to read installation.conf: {}", e.getMessage());
            return info;
        }
        // Missing keys become empty strings through getProp, never null.
        info.setName(getProp(props, "Product.name"));
        info.setVersion(getProp(props, "Product.version"));
        info.setBuildDate(getProp(props, "Product.buildDate"));
        info.setBuildId(getProp(props, "BuildId"));
        info.setDatastorePath(getProp(props, "datastore.dir"));
        return info;
    }

    /**
     * Present values are trimmed, so padding around the equals sign or at line ends is dropped.
     */
    private static String getProp(Properties p, String key) {
        String v = p.getProperty(key);
        return v != null ? v.trim() : "";
    }

    /**
     * Detect all PA components: core (aap, dacq, services, mysql, sick-media-server) and optional (node-red, artemis, lda-dd, influxdb).
     */
    private List<PaComponentInfo> detectComponents(String root) {
        // The list always holds nine entries in fixed order, present or not; filtering absent ones
        // is left to callers.
        List<PaComponentInfo> list = new ArrayList<>();
        String msPath = resolveMediaServerPath(root);

        // Arguments are root, component type, id, display name, jar name, service descriptor xml,
        // config path relative to the root and description; the id doubles as the service name.
        list.add(detectCoreJar(root, "lda-aap", "lda-aap", "SICK An AAP", "lda-analytics-processing.jar", "lda-aap.xml",
            "./lda-properties/aap_application.properties", "Analytics and Processing"));
        list.add(detectCoreJar(root, "lda-dacq", "lda-dacq", "SICK An DACQ", "lda-data-acquisition-control.jar", "lda-dacq.xml",
            "./lda-properties/dacq_application.properties", "Data Acquisition Control"));
        list.add(detectCoreJar(root, "lda-services", "lda-services", "SICK An Services", "lda-services.jar", "lda-services.xml",
            "./lda-properties/services_application.properties", "LDA Services"));
        list.add(detectMySQL(root));
        list.add(detectMediaServer(msPath));
        list.add(detectOptional(root, "node-red", "node-red", "Node-RED", "node-red/nodered.exe", "config.json", "sick-nodered", "Node-RED flows"));
        list.add(detectOptional(root, "apache-artemis", "artemis", "Apache Artemis", "apache-artemis/broker.xml", "broker.xml", "artemis-service", "Message broker"));
        list.add(detectOptional(root, "DynamicDashboard", "lda-dd", "Dynamic Dashboard", "DynamicDashboard/dynamic-dashboard.jar", "config/application.properties", "lda-dd", "Dynamic Dashboard"));
        list.add(detectOptional(root, "InfluxDB", "influxdb", "InfluxDB", "InfluxDB/influxd.exe", "influxService.xml", "influx-service", "InfluxDB time-series"));
        return list;
    }

    /**
     * The environment media server directory is used only if its Windows x64 subfolder exists.
     * Otherwise the path falls back to MediaServer/Windows x64 under the root even when that does
     * not exist, and detectMediaServer then reports the component absent.
     */
    private String resolveMediaServerPath(String root) {
        String fromEnv = hostEnv.getMsInstallDirectory();
        if (fromEnv != null) {
            Path ms64 = Paths.get(fromEnv, "Windows x64");
            if (Files.exists(ms64) && Files.isDirectory(ms64)) {
                return ms64.toAbsolutePath().toString();
            }
        }
        return Paths.get(root, "MediaServer", "Windows x64").toAbsolutePath().toString();
    }

    private PaComponentInfo detectCoreJar(String root, String componentType, String appId, String appName,
                                         String jarName, String xmlName, String configRel, String description) {
        PaComponentInfo c = new PaComponentInfo();
        c.setComponentType(componentType);
        c.setApplicationId(appId);
        c.setApplicationName(appName);
        c.setDescription(description);
        c.setServiceName(appId);
        File xml = new File(root, xmlName);
        File jar = new File(root, jarName);
        // Either the service descriptor or the jar is enough; a present core component targets the
        // installation root itself.
        boolean present = xml.exists() || jar.exists();
        c.setPresent(present);
        if (present) {
            c.setTargetApplicationPath(root);
            c.setExecutableName(jarName);
            c.setConfigFileName(configRel);
        }
        return c;
    }

    private PaComponentInfo detectMySQL(String root) {
        PaComponentInfo c = new PaComponentInfo();
        c.setComponentType("mysql");
        c.setApplicationId(Constants.MYSQL_LDA_APPLICATION_ID);
        c.setApplicationName("SICK An MySQL");
        c.setDescription("MySQL Database");
        c.setServiceName("mysqllda");
        // Presence needs the server binary plus an ini file in the data folder, either under the
        // root or under the host data directory. A null host data directory just drops the second
        // option.
        Path mysqld = Paths.get(root, Constants.MYSQL_SERVER_FOLDER_NAME, "bin", "mysqld.exe");
        Path myIniUnderRoot = Paths.get(root, Constants.MYSQL_DATA_FOLDER_NAME, Constants.MYSQL_INI_FILENAME);
        Path myIniUnderAnDbDir = null;
        String anDbDir = hostEnv.getDataDirectory();
        if (anDbDir != null) {
            myIniUnderAnDbDir = Paths.get(anDbDir, Constants.MYSQL_DATA_FOLDER_NAME, Constants.MYSQL_INI_FILENAME);
        }
        boolean present = Files.exists(mysqld) && (Files.exists(myIniUnderRoot) || (myIniUnderAnDbDir != null && Files.exists(myIniUnderAnDbDir)));
        c.setPresent(present);
        if (present) {
            // The target is the root; toApplicationConfig later appends the server folder for this
            // application id.
            c.setTargetApplicationPath(root);
            c.setConfigFileName("MySQL Data/my.ini");
            c.setExecutableName("RunMySQLService.bat");
        }
        return c;
    }

    private PaComponentInfo detectMediaServer(String msPath) {
        PaComponentInfo c = new PaComponentInfo();
        c.setComponentType("sick-media-server");
        c.setApplicationId("sick-media-server");
        c.setApplicationName("SICK Media Server");
        c.setDescription("SICK Media Server");
        c.setServiceName("sick-bip-is");
        File exe = new File(msPath, "sick-bip-is.exe");
        File cfg = new File(msPath, "sick-bip-is.cfg");
        // Either the executable or its config file marks the media server as present, and both are
        // then recorded by fixed name.
        boolean present = exe.exists() || cfg.exists();
        c.setPresent(present);
        if (present) {
            c.setTargetApplicationPath(msPath);
            c.setExecutableName("sick-bip-is.exe");
            c.setConfigFileName("sick-bip-is.cfg");
        }
        return c;
    }

    private PaComponentInfo detectOptional(String root, String dirOrPath, String appId, String appName,
                                          String indicatorPath, String configPath, String serviceName, String description) {
        PaComponentInfo c = new PaComponentInfo();
        // componentType equals appId, so register's optional-type filter sees ids such as artemis
        // and lda-dd rather than the directory names.
        c.setComponentType(appId);
        c.setApplicationId(appId);
        c.setApplicationName(appName);
        c.setDescription(description);
        c.setServiceName(serviceName);
        // indicatorPath is relative to the root, e.g. node-red/nodered.exe.
        File indicator = new File(root, indicatorPath);
        boolean present = indicator.exists();
        c.setPresent(present);
        if (present) {
            // For a file indicator the component root is its parent, e.g.
            // root/node-red/nodered.exe gives root/node-red with executable name nodered.exe; a
            // directory indicator is its own root. The dirOrPath fallback applies only when
            // getParentFile returns null.
            File componentRoot = indicator.isDirectory() ? indicator : indicator.getParentFile();
            c.setTargetApplicationPath(componentRoot != null ? componentRoot.getAbsolutePath() : new File(root, dirOrPath).getAbsolutePath());
            c.setExecutableName(indicator.getName());
            c.setConfigFileName(configPath);
        }
        return c;
    }
}
