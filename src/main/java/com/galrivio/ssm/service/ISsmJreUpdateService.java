/*
 * Declares a JRE update that takes an uploaded zip and a restartAfterUpdate flag.
 */
package com.galrivio.ssm.service;

import com.galrivio.ssm.dto.SsmJreUpdateResponse;

import org.springframework.web.multipart.MultipartFile;

public interface ISsmJreUpdateService {

    SsmJreUpdateResponse updateJre(MultipartFile zipFile, boolean restartAfterUpdate);
}
