/*
 * Part of the stand-in for Amazon's In-App Purchasing SDK (v1 API), which no registry here serves:
 * only what AmazonStore and AmazonObserver use. See PurchasingManager.
 */
package com.amazon.inapp.purchasing;

/**
 * Unlike Amazon's class, this stub offers no request id.
 */
public class GetUserIdResponse {
    public enum GetUserIdRequestStatus { SUCCESSFUL, FAILED }

    private final GetUserIdRequestStatus status;
    private final String userId;

    GetUserIdResponse(GetUserIdRequestStatus status, String userId) {
        this.status = status;
        this.userId = userId;
    }

    public GetUserIdRequestStatus getUserIdRequestStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }
}
