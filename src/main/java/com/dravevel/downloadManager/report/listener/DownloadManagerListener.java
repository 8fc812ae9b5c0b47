package com.dravevel.downloadManager.report.listener;

public interface DownloadManagerListener
{
	/**
	 * Progress callback for the download with this id; percent is a double and downloadedLength,
	 * the bytes downloaded so far, a long.
	 */
	public void onDownloadProcess(long id, double percent, long downloadedLength);
	public void OnDownloadRebuildStart(long id);
	public void OnDownloadRebuildFinished(long id);
	public void OnDownloadStarted(long id);
	public void OnDownloadPaused(long id);
	public void OnDownloadFinished(long id);
	public void OnDownloadCompleted(long id);
	public void connectionLost(long id);
}
