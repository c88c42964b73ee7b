/*
 * Immutable answer to starting an asynchronous proxied update job: a success flag, a message, the
 * job id and the number of targets. All values come from the constructor and can't change
 * afterwards.
 */
package com.galrivio.ssm.dto;

/**
 * Response to the start of an asynchronous proxied update job
 */
public class MsUpdateJobStartResponse {
    private final boolean success;
    private final String message;
    private final String jobId;
    /**
     * The count of targets the job covers, as given by the caller; it isn't checked against
     * anything.
     */
    private final int totalTargets;

    public MsUpdateJobStartResponse(boolean success, String message, String jobId, int totalTargets) {
        this.success = success;
        this.message = message;
        this.jobId = jobId;
        this.totalTargets = totalTargets;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getJobId() {
        return jobId;
    }

    public int getTotalTargets() {
        return totalTargets;
    }
}
