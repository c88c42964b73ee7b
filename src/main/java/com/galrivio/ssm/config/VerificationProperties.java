/*
 * Holds package-verification settings that Spring Boot binds through the setters from
 * ssm.verification.* properties. The field initializers supply the defaults, so both checks stay
 * on and the certificate path stays a classpath resource unless configuration overrides them.
 */
package com.galrivio.ssm.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Package-verification settings.
 *
 * Bound from {@code ssm.verification.*}.
 */
@Component
@ConfigurationProperties(prefix = "ssm.verification")
public class VerificationProperties {

    /** Whether verification is enabled. */
    private boolean enabled = true;

    /** Path to the trusted signing certificate. */
    private String trustedCertPath = "classpath:verification/trusted-signing.cer";

    /** Whether to enforce anti-rollback version checking. */
    private boolean enforceAntiRollback = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getTrustedCertPath() {
        return trustedCertPath;
    }

    /**
     * Stored as plain text with any classpath: prefix kept. This class neither resolves the path
     * nor checks that the resource exists.
     */
    public void setTrustedCertPath(String trustedCertPath) {
        this.trustedCertPath = trustedCertPath;
    }

    public boolean isEnforceAntiRollback() {
        return enforceAntiRollback;
    }

    public void setEnforceAntiRollback(boolean enforceAntiRollback) {
        this.enforceAntiRollback = enforceAntiRollback;
    }
}
