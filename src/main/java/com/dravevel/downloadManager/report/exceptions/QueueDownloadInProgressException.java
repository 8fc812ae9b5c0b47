/*
 * A checked exception, with a fixed message, saying a queue download is already running.
 */
package com.dravevel.downloadManager.report.exceptions;

public class QueueDownloadInProgressException extends IllegalAccessException
{
    public QueueDownloadInProgressException()
    {
        super("queue download is already in progress");
    }
}
