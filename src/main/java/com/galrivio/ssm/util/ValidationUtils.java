package com.galrivio.ssm.util;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * Utility class for common validation operations used throughout the application.
 */
public final class ValidationUtils {
    
    private ValidationUtils() {
        // Utility class - prevent instantiation
    }
    
    /**
     * Validates that a string is not null or empty.
     * 
     * @param value String to validate
     * @param fieldName Name of the field for error messages
     * @throws IllegalArgumentException if value is null or empty
     */
    public static void validateNotNullOrEmpty(String value, String fieldName) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(fieldName + " cannot be null or empty");
        }
    }
    
    /**
     * Validates that an object is not null.
     * 
     * @param value Object to validate
     * @param fieldName Name of the field for error messages
     * @throws IllegalArgumentException if value is null
     */
    public static void validateNotNull(Object value, String fieldName) {
        if (value == null) {
            throw new IllegalArgumentException(fieldName + " cannot be null");
        }
    }
    
    /**
     * Validates that a list is not null or empty.
     * 
     * @param collection List to validate
     * @param fieldName Name of the field for error messages
     * @throws IllegalArgumentException if the list is null or empty
     */
    public static void validateNotNullOrEmpty(List<?> collection, String fieldName) {
        if (collection == null || collection.isEmpty()) {
            throw new IllegalArgumentException(fieldName + " cannot be null or empty");
        }
    }
    
    /**
     * Validates that a file is not null or empty.
     * 
     * @param file MultipartFile to validate
     * @param fieldName Name of the field for error messages
     * @throws IllegalArgumentException if file is null or empty
     */
    public static void validateFile(MultipartFile file, String fieldName) {
        validateNotNull(file, fieldName);
        if (file.isEmpty()) {
            throw new IllegalArgumentException(fieldName + " cannot be empty");
        }
    }
    
    /**
     * Validates that a path is not null or empty and contains no traversal sequences.
     * 
     * @param path Path to validate
     * @param fieldName Name of the field for error messages
     * @throws IllegalArgumentException if path is invalid
     */
    public static void validatePath(String path, String fieldName) {
        validateNotNullOrEmpty(path, fieldName);
        
        // Security check - prevent path traversal
        if (path.contains("..") || path.contains("//")) {
            throw new IllegalArgumentException(fieldName + " contains invalid path characters");
        }
    }
    
    /**
     * Validates that an application ID is valid.
     * 
     * @param applicationId Application ID to validate
     * @throws IllegalArgumentException if application ID is invalid
     */
    public static void validateApplicationId(String applicationId) {
        validateNotNullOrEmpty(applicationId, "Application ID");
        
        if (!applicationId.matches("^[a-zA-Z0-9_-]+$")) {
            throw new IllegalArgumentException("Application ID contains invalid characters. Only alphanumeric, hyphens, and underscores are allowed.");
        }
    }
    
    /**
     * Validates that a service name is valid.
     * 
     * @param serviceName Service name to validate
     * @throws IllegalArgumentException if service name is invalid
     */
    public static void validateServiceName(String serviceName) {
        validateNotNullOrEmpty(serviceName, "Service name");
        
        if (!serviceName.matches("^[a-zA-Z0-9._-]+$")) {
            throw new IllegalArgumentException("Service name contains invalid characters. Only alphanumeric, dots, hyphens, and underscores are allowed.");
        }
    }
    
    /**
     * Validates that a timeout value is positive.
     * 
     * @param timeout Timeout value to validate
     * @param fieldName Name of the field for error messages
     * @throws IllegalArgumentException if timeout is not positive
     */
    public static void validatePositiveTimeout(int timeout, String fieldName) {
        if (timeout <= 0) {
            throw new IllegalArgumentException(fieldName + " must be positive");
        }
    }
    
    /**
     * Validates that a retention count is positive.
     * 
     * @param retentionCount Retention count to validate
     * @throws IllegalArgumentException if retention count is not positive
     */
    public static void validateRetentionCount(int retentionCount) {
        if (retentionCount <= 0) {
            throw new IllegalArgumentException("Backup retention count must be positive");
        }
    }
}
