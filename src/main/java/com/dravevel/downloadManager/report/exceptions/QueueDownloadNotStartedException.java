/*
 * An unchecked exception with a fixed message saying the queue download has not started yet.
 */
package com.dravevel.downloadManager.report.exceptions;

public class QueueDownloadNotStartedException extends IllegalStateException
{
    public QueueDownloadNotStartedException()
    {
        super("Queue Download not started yet");
    }
}
