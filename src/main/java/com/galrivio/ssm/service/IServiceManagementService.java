/*
 * Stops and starts application services, with or without an application id.
 */
package com.galrivio.ssm.service;

public interface IServiceManagementService {
    void stopService();
    void stopService(String applicationId);
    void startService();
    void startService(String applicationId);
}
