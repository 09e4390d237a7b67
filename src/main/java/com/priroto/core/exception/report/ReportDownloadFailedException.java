/*
 * Unchecked exception that records only the message given to it.
 */
package com.priroto.core.exception.report;

public class ReportDownloadFailedException extends RuntimeException {
	public ReportDownloadFailedException(String message) {
		super(message);
	}
}
