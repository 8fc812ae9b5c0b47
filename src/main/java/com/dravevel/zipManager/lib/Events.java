package com.dravevel.zipManager.lib;

/**
 * What a zip or unzip job tells its listener, in this order: onStarted, onProgress (percent of the
 * entries done), onComplete; onError carries the failure's message.
 */
public interface Events
{
	public void onStarted();
	public void onError(String msg);
	/**
	 * For zip, perc is a whole number up to 100, sent after each entry.
	 */
	public void onProgress(Integer perc);
	public void onComplete();
}
