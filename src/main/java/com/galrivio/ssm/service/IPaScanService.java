/*
 * Declares one scan, which PaAutoRegistrationRunner calls with a fresh request before checking
 * isSuccess.
 */
package com.galrivio.ssm.service;

import com.galrivio.ssm.dto.PaScanRequest;
import com.galrivio.ssm.dto.PaScanResponse;

public interface IPaScanService {

    PaScanResponse scan(PaScanRequest request);
}
