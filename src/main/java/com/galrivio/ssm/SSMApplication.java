/*
 * Starts the Spring Boot application, registers the four configuration property classes for
 * binding, turns on scheduling and supplies the TaskScheduler that runs scheduled methods such as
 * the certificate refresh. The scheduler's error handler shares the isShuttingDown flag with the
 * context close listener, so task failures stop being logged once the context begins closing.
 */
package com.galrivio.ssm;

import com.galrivio.ssm.certmanager.CertificateConfig;
import com.galrivio.ssm.mysql.MySQLConfig;
import com.galrivio.ssm.ssms_mysql.SSMSMySQLConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@SpringBootApplication
@EnableConfigurationProperties({CertificateConfig.class, MultiApplicationConfig.class, MySQLConfig.class, SSMSMySQLConfig.class})
@EnableScheduling
public class SSMApplication implements ApplicationListener<ContextClosedEvent> {

    private static final Logger logger = LoggerFactory.getLogger(SSMApplication.class);
    // Volatile because the closing thread writes it while scheduler threads read it in the error
    // handler.
    private volatile boolean isShuttingDown = false;

    public static void main(String[] args) {
        SpringApplication.run(SSMApplication.class, args);
    }

    @Bean
    public TaskScheduler taskScheduler() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        // At most two scheduled tasks run at once, so a long certificate refresh holds one of the
        // two threads.
        scheduler.setPoolSize(2);
        scheduler.setThreadNamePrefix("task-scheduler-");
        // On shutdown the scheduler lets running tasks finish, waiting up to 30 seconds, instead
        // of interrupting them at once.
        scheduler.setWaitForTasksToCompleteOnShutdown(true);
        scheduler.setAwaitTerminationSeconds(30);
        scheduler.setErrorHandler(throwable -> {
            // Suppress task errors while the application is shutting down
            if (!isShuttingDown) {
                logger.error("TaskScheduler error: {}", throwable.getMessage(), throwable);
            }
        });
        return scheduler;
    }

    @Override
    public void onApplicationEvent(ContextClosedEvent event) {
        isShuttingDown = true;
    }
}
