/*
 * Wraps the Android system DownloadManager and keeps a list of jobs it started as a JSON array
 * string under the "IDs" key in shared preferences. start enqueues a request and appends a
 * url/id/name/destination record, while cancelByURL and getOngoingJobs remove records; Receiver
 * reads the same key when a download ends. Each public method re-reads the preference first, so
 * the field jsonArr is only a working copy. removeByURL replaces that field, and its caller then
 * writes the field back.
 */
package com.dravevel.downloadManager.android;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidDMLib
{
	private Activity _activity                    = null;
	private AndroidDMLib _caller                  = null;
	private SharedPreferences prefs               = null;
	private DownloadManager downloadmanager       = null;
	private JSONArray jsonArr                     = null;
	
	public AndroidDMLib(Activity $activity)
	{
		_activity = $activity;
		_caller = this;
		
		downloadmanager = (DownloadManager)_activity.getSystemService(Context.DOWNLOAD_SERVICE);
		// Receiver opens this same preferences name and "IDs" key, so both classes read and write
		// one shared job list.
		prefs = _activity.getSharedPreferences("com.dravevel.air.extensions.downloadManager", Context.MODE_MULTI_PROCESS);
		try 
		{
			// If the stored text fails to parse, jsonArr keeps its previous value, which here is
			// null.
			jsonArr = new JSONArray(prefs.getString("IDs", "[]"));
			
		} catch(JSONException e){}
	}

	public void dispose()
	{
	}
	
	public Long start(final String $url, final String $dis, String $newName, final String $title, final String $description, final boolean $overwrite)
	{
		if ($newName.equals("")) $newName = $url.substring($url.lastIndexOf("/")+1);
		try { jsonArr = new JSONArray(prefs.getString("IDs", "[]")); } catch(JSONException e){}
		Long downloadId = null;
		
		// A URL already in the list is not queued again, and -1 is returned instead of a system
		// id.
		if (checkDuplicate(jsonArr, $url)) downloadId = -1L;
		else
		{
			if ($overwrite)
			{
				// This is the final destination Receiver moves the file to, not where the system
				// saves it; $dis is appended as-is, so it should begin with "/".
				File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + $dis + "/" + $newName);
				if (file.exists()) file.delete();
			}
			
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse($url));
			request.setTitle($title);
			request.setDescription($description);
			// The system saves into the public Downloads folder under the new name, and Receiver
			// moves the file once it is complete.
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, $newName);
			request.setAllowedOverRoaming(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
			
			downloadId = downloadmanager.enqueue(request);
			JSONObject obj = new JSONObject();
			try
			{
				obj.put("url", $url);
				obj.put("id", downloadId);
				obj.put("name", $newName);
				// Receiver stores the finished file under this absolute directory plus "name".
				obj.put("dis", Environment.getExternalStorageDirectory().getAbsolutePath() + $dis);
			} catch (JSONException e1){}
			
			jsonArr.put(obj);
			
			prefs.edit().putString("IDs", jsonArr.toString()).apply();
		}
		
		return downloadId;
	}
	
	/**
	 * Returns the JSON text of the stored records after dropping every record whose id the system
	 * query no longer finds.
	 */
	public String getOngoingJobs()
	{
		try
		{
			jsonArr = new JSONArray(prefs.getString("IDs", "[]"));
			// A second parsed copy is iterated because cancelByURL replaces jsonArr while the loop
			// runs.
			JSONArray arr = new JSONArray(prefs.getString("IDs", "[]"));
			JSONObject currJsonObj = null;
			Long currID = null;
			String currURL = "";
			
			for(int i=0 ; i < arr.length() ; i++)
			{
				currJsonObj = arr.getJSONObject(i);
				currID = currJsonObj.getLong("id");
				currURL = currJsonObj.getString("url");
				
				// drop stored jobs the system download manager no longer knows about
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(currID);
				Cursor cursor = downloadmanager.query(query);
				// Passing true only deletes the stored record and skips downloadmanager.remove.
				if (!cursor.moveToFirst()) cancelByURL(currURL, true);
				cursor.close();
			}
		} catch(JSONException e){}
		
		return jsonArr.toString();
	}
	
	public void cancelByURL(final String $url, final boolean $isGarbageCollecting)
	{
		try { jsonArr = new JSONArray(prefs.getString("IDs", "[]")); } catch(JSONException e){}
		JSONObject obj = removeByURL($url, jsonArr);
		
		prefs.edit().putString("IDs", jsonArr.toString()).apply();
		
		
		// obj is null when the URL is no longer listed, e.g. after its job finished.
		if (!$isGarbageCollecting && obj != null) 
		{
			try {
				downloadmanager.remove(obj.getLong("id"));
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Matches the URL exactly; entries without a "url" string are skipped instead of failing the
	 * check.
	 */
	protected boolean checkDuplicate(final JSONArray $jsonArr, String $downloadURL)
	{
		List<JSONObject> objs = Receiver.asList($jsonArr);
		
		for (JSONObject object : objs)
		{
			try
			{
				if(object.getString("url").equals($downloadURL))
				{
					return true;
				}
			} catch (JSONException e1){}
		}
		
		return false;
	}
	
	/**
	 * Rebuilds the list without every entry whose url equals $url and returns the last match, or
	 * null when none matches. Entries lacking a "url" string are dropped as well, since their
	 * exception skips ja.put.
	 */
	private JSONObject removeByURL(final String $url, JSONArray from)
	{
		List<JSONObject> objs = Receiver.asList(from);
		objs.remove($url);
		JSONArray ja = new JSONArray();
		
		JSONObject toBeDeletedObj = null;
		
		for (JSONObject obj:objs)
		{
			try 
			{
				if(obj.getString("url").equals($url)) toBeDeletedObj = obj;
				else ja.put(obj);
			} catch (JSONException e){}
		}
		jsonArr = ja;
		
		return toBeDeletedObj;
	}
}
