/*
 * Immutable summary of a proxied media-server update over all targets: an overall flag and
 * message, the total, success and failure counts, and one result per target. All values come from
 * the constructor.
 */
package com.galrivio.ssm.dto;

import java.util.List;

/**
 * Summary of a proxied media-server update over all targets
 */
public class MsUpdateProxyResponse {
    private final boolean success;
    private final String message;
    /**
     * The counts are stored as given; nothing here checks that successCount plus failureCount
     * equals totalTargets or the size of results.
     */
    private final int totalTargets;
    private final int successCount;
    private final int failureCount;
    /**
     * The caller's list is kept as the same object, so later changes to it show through
     * getResults.
     */
    private final List<MsUpdateTargetResult> results;

    public MsUpdateProxyResponse(boolean success, String message, int totalTargets, int successCount, int failureCount, List<MsUpdateTargetResult> results) {
        this.success = success;
        this.message = message;
        this.totalTargets = totalTargets;
        this.successCount = successCount;
        this.failureCount = failureCount;
        this.results = results;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public int getTotalTargets() {
        return totalTargets;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getFailureCount() {
        return failureCount;
    }

    public List<MsUpdateTargetResult> getResults() {
        return results;
    }
}
