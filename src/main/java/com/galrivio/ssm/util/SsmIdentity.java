package com.galrivio.ssm.util;

/**
 * Identity of an SSM installation.
 */
public enum SsmIdentity {

    /** Enterprise Application. */
    EA_SSM("EA-SSM", "Enterprise Application", 1),
    /** Package Analytics. */
    PA_SSM("PA-SSM", "Package Analytics", 2),
    /** Media Server. */
    MS_SSM("MS-SSM", "Media Server", 3);

    private final String code;
    private final String label;
    /**
     * Tiers are 1, 2 and 3 in declaration order. Codes are hyphenated, for example "EA-SSM",
     * unlike the constant names.
     */
    private final int tier;

    SsmIdentity(String code, String label, int tier) {
        this.code = code;
        this.label = label;
        this.tier = tier;
    }

    /** Short identifier code of this identity. */
    public String getCode() {
        return code;
    }

    /** Human-readable description of this identity. */
    public String getLabel() {
        return label;
    }

    /** Tier number of this identity. */
    public int getTier() {
        return tier;
    }

    /**
     * These use identity comparison, which is valid because enum constants are singletons.
     */
    public boolean isEa() {
        return this == EA_SSM;
    }

    public boolean isPa() {
        return this == PA_SSM;
    }

    public boolean isMs() {
        return this == MS_SSM;
    }
}
