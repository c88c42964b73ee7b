/*
 * Models a signed update manifest: version, expiry, artifact entries and a Base64 signature. It is
 * filled through setters, and nested entries give each artifact's file name, SHA-256 and size; the
 * class itself verifies nothing.
 */
package com.galrivio.ssm.dto;

import java.util.List;

/**
 * Signed manifest of an update package (ssm-signature/manifest.json): the artifacts with their hashes, and the signature over the rest
 */
public class UpdateManifest {
    private String version;
    /**
     * The expiry is text; the class doesn't parse it or compare it with the clock.
     */
    private String expires;
    private List<ArtifactEntry> artifacts;
    /**
     * The signature is kept as Base64 text; turning it into bytes is left to the reader.
     */
    private String signatureBase64;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getExpires() {
        return expires;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public List<ArtifactEntry> getArtifacts() {
        return artifacts;
    }

    public void setArtifacts(List<ArtifactEntry> artifacts) {
        this.artifacts = artifacts;
    }

    public String getSignatureBase64() {
        return signatureBase64;
    }

    public void setSignatureBase64(String signatureBase64) {
        this.signatureBase64 = signatureBase64;
    }

    /**
     * One artifact of the package: its path in the package, SHA-256 and size
     */
    public static class ArtifactEntry {
        private String filename;
        /**
         * The hash is stored as text in whatever form the manifest supplied; the class doesn't
         * check its length or characters.
         */
        private String sha256;
        /**
         * A long, so sizes beyond the int range, above about 2 GB, still fit; it defaults to 0
         * when not set.
         */
        private long size;

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public String getSha256() {
            return sha256;
        }

        public void setSha256(String sha256) {
            this.sha256 = sha256;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }
}
