/*
 * Holds string constants naming events for an invalid URL, a failed download start, opening a
 * connection, a connection error, and queue states where a download is in progress or not started.
 */
package com.dravevel.downloadManager.appConstants;

public class DispatchElevel
{
	public static final String URL_INVALID                               = "urlInvalid";
	
	public static final String START_DOWNLOAD_EXCEPTION                  = "startDownloadException";
	
	public static final String OPEN_CONNECTION                           = "openConnection";
	public static final String CONNECTION_ERROR                          = "connectionError";
	
	public static final String QUEUE_DOWNLOAD_IN_PROGRESS_EXCEPTION      = "queueDownloadInProgressException";
	public static final String QUEUE_DOWNLOAD_NOT_STARTED_EXCEPTION      = "queueDownloadNotStartedException";
}
