package com.orange.fr.cloudorange.common.model;

/**
 * Result of the checks made before a transfer starts
 */
public enum TransferCheck {
	/**
	 * Adding a constant here means every switch over TransferCheck needs a new case.
	 */
	Ok,
	UploadAllOversized,
	DownloadAllOversized,
	UploadSomeOversized,
	DownloadSomeOversized,
	Empty,
	NoConnection,
	ExceedsMaxUploadFileCount,
	ExceedsMaxDownloadFileCount
}
