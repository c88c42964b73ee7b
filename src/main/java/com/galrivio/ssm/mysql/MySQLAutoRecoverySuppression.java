/*
 * Holds one shared deadline, in epoch milliseconds, during which the MySQL monitor must not start
 * MySQL; 0 means no suppression. beginAfterIntentionalStop sets or extends the deadline, and clear
 * drops it. isSuppressed reports whether the deadline is still ahead and resets an expired one to
 * 0. Keeping the deadline in an AtomicLong lets scheduler threads and request threads share it
 * without locks.
 */
package com.galrivio.ssm.mysql;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * After SSM itself stops MySQL, monitors must not start it again until maintenance finishes
 * or the suppression deadline passes.
 */
@Service
public class MySQLAutoRecoverySuppression {
    private static final Logger logger = LoggerFactory.getLogger(MySQLAutoRecoverySuppression.class);

    private static final Duration FALLBACK_MAX = Duration.ofMinutes(5);

    private final MySQLConfig mysqlConfig;
    private final AtomicLong suppressedUntilEpochMs = new AtomicLong(0L);

    public MySQLAutoRecoverySuppression(MySQLConfig mysqlConfig) {
        this.mysqlConfig = mysqlConfig;
    }

    public void beginAfterIntentionalStop() {
        Duration max = mysqlConfig.getMonitorSuppressionAfterIntentionalStop();
        if (max == null || max.isZero() || max.isNegative()) {
            // A null, zero or negative setting falls back to 5 minutes. For example, a call at now
            // = 1,000,000 ms gives a deadline of 1,300,000.
            max = FALLBACK_MAX;
        }
        long until = System.currentTimeMillis() + max.toMillis();
        // Taking the maximum never shortens a window already running. A second call that computes
        // an earlier deadline leaves the later one in place.
        suppressedUntilEpochMs.updateAndGet(cur -> Math.max(cur, until));
        logger.info("MySQL auto-recovery suppressed for up to {} (deadline in {} ms)", max, max.toMillis());
    }

    /** Allow the monitor to manage MySQL again. */
    public void clear() {
        if (suppressedUntilEpochMs.getAndSet(0L) != 0L) {
            logger.info("MySQL auto-recovery suppression cleared");
        }
    }

    public boolean isSuppressed() {
        long until = suppressedUntilEpochMs.get();
        long now = System.currentTimeMillis();
        if (until <= now) {
            if (until > 0L) {
                // compareAndSet resets only the expired value read above, so a deadline raised
                // meanwhile by another thread is kept.
                suppressedUntilEpochMs.compareAndSet(until, 0L);
            }
            return false;
        }
        return true;
    }
}
