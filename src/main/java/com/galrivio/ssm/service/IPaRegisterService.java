package com.galrivio.ssm.service;

import com.galrivio.ssm.dto.ApplicationConfig;
import com.galrivio.ssm.dto.PaRegisterRequest;
import com.galrivio.ssm.dto.PaRegisterResponse;
import com.galrivio.ssm.dto.PaScanResponse;

import java.util.List;

public interface IPaRegisterService {

    PaRegisterResponse register(PaRegisterRequest request);

    /**
     * PaAutoRegistrationRunner passes a base built from the global backup directory and "PA", with
     * includeOptional true; an empty list ends registration.
     */
    List<ApplicationConfig> buildApplicationConfigs(PaScanResponse scanResponse,
                                                    String backupBase,
                                                    boolean includeOptional);
}
