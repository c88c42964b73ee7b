/*
 * Calls CertUpdateRunner.runIfModified at a fixed rate and stops scheduling when the application
 * shuts down. Spring passes in the ScheduledTaskRegistrar through configureTasks. The context
 * close listener and the pre-destroy callback each set the shutdown flag, write an audit entry and
 * destroy that registrar. Both can run during one shutdown, so destroy may be called twice. The
 * flag and the disableDuringShutdown property together decide whether a scheduled run reaches the
 * runner or only writes an audit entry.
 */
package com.galrivio.ssm.certmanager;

import com.galrivio.ssm.service.IAuditLogService;

import jakarta.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Component;

@Component
public class CertManagerScheduler implements ApplicationListener<ContextClosedEvent>, SchedulingConfigurer {

    private final CertUpdateRunner certUpdateRunner;
    private final IAuditLogService auditLogService;
    /**
     * Volatile because the closing thread sets it while scheduler threads read it.
     */
    private volatile boolean isShuttingDown = false;
    /**
     * Null until Spring calls configureTasks, hence the null checks before each destroy.
     */
    private ScheduledTaskRegistrar taskRegistrar;

    /**
     * Defaults to false, so runs that fire during shutdown still go to the runner.
     */
    @Value("${ssm.cert-manager.disableDuringShutdown:false}")
    private boolean disableDuringShutdown;

    @Autowired
    public CertManagerScheduler(CertUpdateRunner certUpdateRunner, IAuditLogService auditLogService) {
        this.certUpdateRunner = certUpdateRunner;
        this.auditLogService = auditLogService;
    }

    @Override
    public void onApplicationEvent(ContextClosedEvent event) {
        isShuttingDown = true;
        String user = auditLogService.getCurrentUser();
        auditLogService.writeAuditLog(user, "Certificate scheduler shutdown initiated - cancelling scheduled tasks", null);
        
        // Cancel any remaining scheduled tasks
        if (taskRegistrar != null) {
            taskRegistrar.destroy();
        }
    }

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        this.taskRegistrar = taskRegistrar;
    }

    /**
     * The initial delay and the rate come from the same property. With the default of 3600000 ms,
     * the first refresh runs one hour after startup and then again every hour, measured from start
     * to start.
     */
    @Scheduled(
            initialDelayString = "${ssm.cert-manager.certRefreshIntervalMs:3600000}",
            fixedRateString = "${ssm.cert-manager.certRefreshIntervalMs:3600000}"
    )
    public void scheduledCertRefresh() {
        String user = auditLogService.getCurrentUser();
        // disableDuringShutdown skips the runs that come while the application shuts down; the
        // runner itself also skips once shutdown began. Each skipped run writes an audit entry.
        if (!isShuttingDown || !disableDuringShutdown) {
            certUpdateRunner.runIfModified();
        } else {
            if (isShuttingDown) {
                auditLogService.writeAuditLog(user, "Scheduled certificate refresh skipped due to application shutdown", null);
            } else {
                auditLogService.writeAuditLog(user, "Scheduled certificate refresh skipped due to configuration setting", null);
            }
        }
    }

    @PreDestroy
    public void destroy() {
        isShuttingDown = true;
        String user = auditLogService.getCurrentUser();
        auditLogService.writeAuditLog(user, "Certificate scheduler destroyed - cancelling remaining tasks", null);
        
        // Ensure all scheduled tasks are cancelled
        if (taskRegistrar != null) {
            taskRegistrar.destroy();
        }
    }
}
