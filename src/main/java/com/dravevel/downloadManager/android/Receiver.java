/*
 * Handles system DownloadManager broadcasts. A notification click opens the system downloads
 * screen. On a completed download, it queries the download by id, removes the matching record from
 * the shared "IDs" list and, for a successful one, moves the file from where the system saved it
 * to the record's destination. The result is sent to the AS3 context as
 * "onNativeLibDownloadJobFinished" with downloadStatus and moveStatus, and the system entry is
 * then removed. A status other than successful or failed leaves all state untouched.
 */
package com.dravevel.downloadManager.android;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dravevel.downloadManager.AirCommand;
import com.dravevel.downloadManager.MyExtension;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Receiver extends BroadcastReceiver
{
	private SharedPreferences prefs = null;
	private JSONArray jsonArr       = null;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		prefs = context.getSharedPreferences("com.dravevel.air.extensions.downloadManager", Context.MODE_MULTI_PROCESS);
		try { jsonArr = new JSONArray(prefs.getString("IDs", "[]")); } catch(JSONException e){}
		
		String action = intent.getAction();
		
		if (action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED))
		{
			Intent i = new Intent();
			// NEW_TASK is needed because the activity is started from a receiver context, not an
			// activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
			context.startActivity(i);
		}
		else if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
		{
			
			Bundle extras = intent.getExtras();
			long downloadID = extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID);

			DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Query q = new DownloadManager.Query();
			q.setFilterById(downloadID);
			Cursor c = dm.query(q);

			//check download status
			if(c.moveToFirst())
			{
				int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			
				if (status == DownloadManager.STATUS_SUCCESSFUL)
				{
					// COLUMN_URI holds the requested URL, which is matched against stored records;
					// remove also replaces jsonArr, which the next line saves.
					JSONObject obj = remove(c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)), jsonArr);
					
					prefs.edit().putString("IDs", jsonArr.toString()).apply();
					
					if (AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "001");
				
					if (AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "obj.toString() = " + obj.toString());
				
					try
					{
						// downloadStatus is true here even when the later move fails.
						obj.put("downloadStatus", true);
						if (AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "002");
						
						File src = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						{
							// API 11 and later read the "local_filename" column directly, while
							// older builds take the path of the COLUMN_LOCAL_URI file URI.
							src = new File(c.getString(c.getColumnIndex("local_filename")));
							if (AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "1 > src.getAbsolutePath() = " + src.getAbsolutePath());
						}
						else
						{
							String path = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath();
							src = new File(path);
							if (AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "2 > src.getAbsolutePath() = " + src.getAbsolutePath());
						}
						
						File dis = new File(obj.getString("dis"));
						// The destination directory is created first so the rename has an existing
						// parent folder.
						dis.mkdirs();
						
						// E.g. dis "/storage/emulated/0/app" and name "a.zip" give
						// "/storage/emulated/0/app/a.zip".
						dis = new File(obj.getString("dis") + "/" + obj.getString("name"));
						
						// move the finished file from the public downloads folder to the requested destination
						if (src.renameTo(dis)) 
						{
							obj.put("moveStatus", true);
							// With no AS3 context the result is not reported, though the record
							// has already been removed from the stored list.
							if (MyExtension.AS3_CONTEXT != null) MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onNativeLibDownloadJobFinished", obj.toString());
						}
						else 
						{
							// renameTo signals failure by returning false, not by throwing, and
							// this is reported as moveStatus false.
							obj.put("moveStatus", false);
							if (MyExtension.AS3_CONTEXT != null) MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onNativeLibDownloadJobFinished", obj.toString());
						}
						
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
					
					// The system entry is removed only after the stored record is updated and the
					// result is dispatched.
					dm.remove(downloadID);
				}
				else if (status == DownloadManager.STATUS_FAILED)
				{
					JSONObject obj = remove(c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)), jsonArr);
					
					prefs.edit().putString("IDs", jsonArr.toString()).apply();
					
					try
					{
						// A failed download reports both flags as false, and no file is moved.
						obj.put("downloadStatus", false);
						obj.put("moveStatus", false);
						if (MyExtension.AS3_CONTEXT != null) MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onNativeLibDownloadJobFinished", obj.toString());
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
					
					dm.remove(downloadID);
				}
			}
			c.close();
		}
	}
	
	public JSONObject remove(String $url, JSONArray from)
	{
		List<JSONObject> objs = asList(from);
		objs.remove($url);
		JSONArray ja = new JSONArray();

		JSONObject toBeDeletedObj = null;

		for (JSONObject obj:objs)
		{
			try 
			{
				if (AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "obj.getString(\"url\") = " + obj.getString("url"));
				if (AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "$url = " + $url);
				
				// compare URLs with any leading "www." ignored
				String u = $url.replace("http://www.", "http://");
				u = u.replace("https://www.", "https://");
				
				String localURL = obj.getString("url");
				localURL = localURL.replace("http://www.", "http://");
				localURL = localURL.replace("https://www.", "https://");
				
				if(localURL.equals(u)) toBeDeletedObj = obj;
				else ja.put(obj);
			} catch (JSONException e){}
		}

		// Replacing the field lets onReceive save the pruned list straight after this call.
		jsonArr = ja;
		return toBeDeletedObj;
	}

	/**
	 * Copies the object elements into a new list and silently skips elements that are not JSON
	 * objects, such as a bare number.
	 */
	public static List<JSONObject> asList(JSONArray ja)
	{
		final int len = ja.length();
		final ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
		for (int i = 0; i < len; i++)
		{
			final JSONObject obj = ja.optJSONObject(i);
			if (obj != null) result.add(obj);
		}
		return result;
	}
}
