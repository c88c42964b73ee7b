/*
 * Declares one operation that applies an SsmPropertiesUpdateRequest and reports the outcome as an
 * SsmPropertiesUpdateResponse.
 */
package com.galrivio.ssm.service;

import com.galrivio.ssm.dto.SsmPropertiesUpdateRequest;
import com.galrivio.ssm.dto.SsmPropertiesUpdateResponse;

public interface ISsmPropertiesUpdateService {

    SsmPropertiesUpdateResponse updateProperties(SsmPropertiesUpdateRequest request);
}
