/*
 * Holds one task's figures as DownloadManagerPro's task report builds them and turns them into a
 * JSON object. The percent is worked out once, in the constructor, from the two lengths.
 */
package com.dravevel.downloadManager.report;

import com.dravevel.downloadManager.appConstants.AppConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One task's report; state is 0 added, 1 downloading, 2 paused, 3 download finished (parts being
 * joined) or 4 completed.
 */
public class ReportStructure
{
	private final int id;
	private final String name;
	private final String url;
	private final int state;
	private final long fileSize;
	private final long downloadLength;
	private final double percent;
	private final String saveAddress;
	private final boolean priority;
	
	public ReportStructure(int id, String name, String url, int state, long fileSize, long downloadLength, String saveAddress, boolean priority)
	{
		this.id = id;
		this.name = name;
		this.url = url;
		this.state = state;
		this.fileSize = fileSize;
		this.downloadLength = downloadLength;
		// A size of 0 or less, such as -1 for an unknown Content-Length, gives 0 instead of a
		// division by it; for example, 30000 of 120000 bytes gives 25.0.
		this.percent = fileSize > 0 ? downloadLength * 100.0 / fileSize : 0;
		this.saveAddress = saveAddress;
		this.priority = priority;
	}
	
	public JSONObject toJsonObject()
	{
		JSONObject json = new JSONObject();
		
		try {
			json.put(AppConstants.TOKEN, id).put(
					 "name", name).put(
					 "url", url).put(
					 "state", state).put(
					 "fileSize", fileSize).put(
					 AppConstants.DOWNLOAD_LENGTH, downloadLength).put(
					 AppConstants.PERCENT, percent).put(
					 "saveAddress", saveAddress).put(
					 "priority", priority);
		} catch (JSONException e) {
			// A failed put is only printed, and the object is returned with the keys put before
			// it.
			e.printStackTrace();
		}
		
		return json;
	}
}
