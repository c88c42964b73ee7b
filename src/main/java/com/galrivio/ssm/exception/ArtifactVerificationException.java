/*
 * Unchecked exception that carries a message and, optionally, the underlying cause of a failure.
 */
package com.galrivio.ssm.exception;

public class ArtifactVerificationException extends RuntimeException {
    public ArtifactVerificationException(String message) { super(message); }
    public ArtifactVerificationException(String message, Throwable cause) { super(message, cause); }
}
