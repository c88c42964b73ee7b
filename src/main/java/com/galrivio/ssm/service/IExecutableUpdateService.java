/*
 * Contract for replacing an application's executable with an uploaded file, by application id or
 * for a default application.
 */
package com.galrivio.ssm.service;

import java.io.IOException;

import org.springframework.web.multipart.MultipartFile;

public interface IExecutableUpdateService {
    void updateExecutable(MultipartFile file) throws IOException;
    void updateExecutable(String applicationId, MultipartFile file) throws IOException;
}
