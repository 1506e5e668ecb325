/*
 * Transfer failure kinds, each with a numeric code and flags for network cause, retry and
 * notification, which the three is-methods read.
 */
package com.orange.fr.cloudorange.common.model;

public enum TransferError {

	None(0, false, true, true),
	Unknown(1, false, true, true),

    // Quota
    RemoteOverQuota(2, false, false, true),
    /**
     * Several quota and file errors share code -1, so the code alone does not identify them.
     */
    LocalOverQuota(-1, false, true, false),
    CacheOverQuota(-1, false, true, true),

    // File errors
    FileSizeIsNull(-1, false, false, false),
    FileSizeExceedMax(-1, false, false, false),
    FileNotTranscoded(-1, false, false, false),
    FileDoesntExist(-1, false, false, false),

    // Network
    BetterNetworkNeeded(3, false, true, true),
    /**
     * WifiNeeded and PimSyncAlreadyProcessing both use code 8.
     */
    WifiNeeded(8, false, true, true),
    /**
     * NetworkNeeded and NetworkInterrupted are the only entries flagged as network errors.
     */
    NetworkNeeded(4, true, true, true),
    NetworkInterrupted(5, true, true, true),

    FolderAlreadyExist(-1, false, true, true),
    CancelByUser(6, false, true, true),
    UploadAlreadyTerminated(7, false, false, false),
    PimSyncAlreadyProcessing(8, false, false, false),

    AuthenticationError(9, false, false, false),
    QuotaError(10, false, false, false),
	
	//Push
	PushError(11, false, false, false),
	
	HubSessionError(12, false, false, false),
	HubUnreachableError(13, false, false, false);

    int code;
    boolean networkError;
    boolean retryable;
    boolean notifiable;

    private TransferError(int code, boolean networkError, boolean retryable, boolean notifiable) {
        this.code = code;
        this.networkError = networkError;
        this.retryable = retryable;
        this.notifiable = notifiable;
    }

    public boolean isRetryable() {
        return retryable;
    }

    public boolean isNotifiable() {
        return notifiable;
    }

    public boolean isNetworkError() {
        return networkError;
    }
}
