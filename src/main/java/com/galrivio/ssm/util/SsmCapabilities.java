/*
 * Turns an identity plus a locally-installed media-server flag into an immutable set of boolean
 * capability flags. from() fills a private Builder whose fields start false, sets the flags shared
 * by every identity, then switches on the ones for the given identity; the private constructor
 * copies them into final fields, and toString lists only the flags that are true.
 */
package com.galrivio.ssm.util;

/**
 * Capability flags for a given SSM identity, resolved via {@link #from(SsmIdentity, boolean)}.
 */
public class SsmCapabilities {

    private final boolean canManagePaComponents;
    private final boolean canManageEnterprise;
    private final boolean canManageMediaServer;
    private final boolean hasLocalMediaServer;
    private final boolean canRunMySQLRecovery;
    private final boolean supportsMqttConfig;
    private final boolean supportsInfluxDb;
    private final boolean supportsArtemis;
    private final boolean supportsCertificateUpdates;

    /**
     * Only from() calls this, so each instance reflects one identity and msInstalled pair and
     * cannot change afterwards.
     */
    private SsmCapabilities(Builder b) {
        this.canManagePaComponents = b.canManagePaComponents;
        this.canManageEnterprise = b.canManageEnterprise;
        this.canManageMediaServer = b.canManageMediaServer;
        this.hasLocalMediaServer = b.hasLocalMediaServer;
        this.canRunMySQLRecovery = b.canRunMySQLRecovery;
        this.supportsMqttConfig = b.supportsMqttConfig;
        this.supportsInfluxDb = b.supportsInfluxDb;
        this.supportsArtemis = b.supportsArtemis;
        this.supportsCertificateUpdates = b.supportsCertificateUpdates;
    }

    public boolean canManagePaComponents() {
        return canManagePaComponents;
    }

    public boolean canManageEnterprise() {
        return canManageEnterprise;
    }

    public boolean canManageMediaServer() {
        return canManageMediaServer;
    }

    public boolean hasLocalMediaServer() {
        return hasLocalMediaServer;
    }

    public boolean canRunMySQLRecovery() {
        return canRunMySQLRecovery;
    }

    public boolean supportsMqttConfig() {
        return supportsMqttConfig;
    }

    public boolean supportsInfluxDb() {
        return supportsInfluxDb;
    }

    public boolean supportsArtemis() {
        return supportsArtemis;
    }

    public boolean supportsCertificateUpdates() {
        return supportsCertificateUpdates;
    }

    /**
     * Derive the capability set for a given {@link SsmIdentity}.
     *
     * @param identity    one of {@link SsmIdentity}
     * @param msInstalled {@code true} if a Media Server is installed locally
     * @return the capability set; never null
     */
    public static SsmCapabilities from(SsmIdentity identity, boolean msInstalled) {
        // The identity must not be null, because a switch on a null enum throws
        // NullPointerException before any case runs.
        Builder b = new Builder();
        b.supportsCertificateUpdates = true;          // all identities
        // This flag is recorded for every identity, separately from management rights; EA_SSM with
        // msInstalled true reports local-MS but not media-server.
        b.hasLocalMediaServer = msInstalled;
        switch (identity) {
            case EA_SSM:
                b.canManageEnterprise = true;
                b.canRunMySQLRecovery = true;
                b.supportsMqttConfig = true;
                b.supportsInfluxDb = true;
                b.supportsArtemis = true;
                break;
            case PA_SSM:
                b.canManagePaComponents = true;
                // PA manages a media server only when one is installed, so PA_SSM with msInstalled
                // false leaves both media flags false.
                b.canManageMediaServer = msInstalled;
                b.canRunMySQLRecovery = true;
                b.supportsMqttConfig = true;
                b.supportsInfluxDb = true;
                b.supportsArtemis = true;
                break;
            // MS_SSM gets media-server regardless of msInstalled, along with the shared
            // cert-updates flag, and no database or messaging flags.
            case MS_SSM:
                // The box is the media server itself.
                b.canManageMediaServer = true;
                break;
            default:
                // Defensive — all SsmIdentity constants are covered above.
                break;
        }
        return new SsmCapabilities(b);
    }

    @Override
    public String toString() {
        // EA_SSM with msInstalled false gives "SsmCapabilities{enterprise, mysql-recovery, mqtt,
        // influx, artemis, cert-updates}".
        StringBuilder sb = new StringBuilder("SsmCapabilities{");
        if (canManagePaComponents) sb.append("PA-components, ");
        if (canManageEnterprise) sb.append("enterprise, ");
        if (canManageMediaServer) sb.append("media-server, ");
        if (hasLocalMediaServer) sb.append("local-MS, ");
        if (canRunMySQLRecovery) sb.append("mysql-recovery, ");
        if (supportsMqttConfig) sb.append("mqtt, ");
        if (supportsInfluxDb) sb.append("influx, ");
        if (supportsArtemis) sb.append("artemis, ");
        if (supportsCertificateUpdates) sb.append("cert-updates, ");
        // Strip trailing ", " if we appended anything.
        if (sb.charAt(sb.length() - 1) == ' ') {
            // With no flags set, the last character is '{', so nothing is cut and the result is
            // "SsmCapabilities{}".
            sb.setLength(sb.length() - 2);
        }
        sb.append('}');
        return sb.toString();
    }

    /** Mutable field holder used to construct an {@link SsmCapabilities}. */
    private static class Builder {
        /**
         * Unset fields keep Java's default false, so each case in from() only needs to name the
         * flags it turns on.
         */
        boolean canManagePaComponents;
        boolean canManageEnterprise;
        boolean canManageMediaServer;
        boolean hasLocalMediaServer;
        boolean canRunMySQLRecovery;
        boolean supportsMqttConfig;
        boolean supportsInfluxDb;
        boolean supportsArtemis;
        boolean supportsCertificateUpdates;
    }
}
