/*
 * Immutable snapshot of an asynchronous update job's progress: status text, counters, a
 * percentage, done and success flags, three timestamps and the per-target results. Each poll of a
 * job needs a new instance, because nothing can change after construction.
 */
package com.galrivio.ssm.dto;

import java.util.List;

/**
 * Progress of an asynchronous proxied update job
 */
public class MsUpdateJobStatusResponse {
    private final String jobId;
    /**
     * Status is free text, and the done and success flags are stored on their own; the class
     * doesn't derive them from this text.
     */
    private final String status;
    private final String message;
    private final int totalTargets;
    /**
     * The constructor stores every counter as given and checks none: completedTargets isn't
     * computed from successCount plus failureCount, and percent isn't held to 0..100.
     */
    private final int completedTargets;
    private final int successCount;
    private final int failureCount;
    private final int percent;
    private final boolean done;
    private final boolean success;
    /**
     * The timestamps are text in whatever format the caller chose; the class doesn't parse them.
     */
    private final String createdAt;
    private final String startedAt;
    private final String finishedAt;
    /**
     * The caller's list is kept as the same object, so changing that list later changes what this
     * snapshot reports.
     */
    private final List<MsUpdateTargetResult> results;

    /**
     * All fourteen arguments are positional, and the five ints sit next to each other. Swapping
     * two of them, such as successCount and failureCount, still compiles.
     */
    public MsUpdateJobStatusResponse(String jobId, String status, String message, int totalTargets, int completedTargets, int successCount, int failureCount, int percent, boolean done, boolean success, String createdAt, String startedAt, String finishedAt, List<MsUpdateTargetResult> results) {
        this.jobId = jobId;
        this.status = status;
        this.message = message;
        this.totalTargets = totalTargets;
        this.completedTargets = completedTargets;
        this.successCount = successCount;
        this.failureCount = failureCount;
        this.percent = percent;
        this.done = done;
        this.success = success;
        this.createdAt = createdAt;
        this.startedAt = startedAt;
        this.finishedAt = finishedAt;
        this.results = results;
    }

    public String getJobId() {
        return jobId;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public int getTotalTargets() {
        return totalTargets;
    }

    public int getCompletedTargets() {
        return completedTargets;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getFailureCount() {
        return failureCount;
    }

    public int getPercent() {
        return percent;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getStartedAt() {
        return startedAt;
    }

    public String getFinishedAt() {
        return finishedAt;
    }

    public List<MsUpdateTargetResult> getResults() {
        return results;
    }
}
