package com.galrivio.ssm.service;

import com.galrivio.ssm.dto.UpdateManifest;

import java.nio.file.Path;

/**
 * Verifies the authenticity and integrity of update artifacts.
 */
public interface IArtifactVerificationService {

    /** Verifies a JAR file. */
    void verifyJar(Path jarPath);

    /** Verifies an artifact against the given manifest. */
    void verifyArtifact(Path artifactPath, UpdateManifest manifest);

    /** Verifies the manifest’s own signature. */
    void verifyManifestSignature(UpdateManifest manifest);

    /** Applies anti-rollback checks for the given version. */
    void checkAntiRollback(String newVersion);

    /** Indicates whether artifact verification is enabled. */
    boolean isEnabled();
}
