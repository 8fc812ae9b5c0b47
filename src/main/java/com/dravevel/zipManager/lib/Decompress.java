package com.dravevel.zipManager.lib;

import android.os.AsyncTask;
import android.util.Log;

import com.dravevel.zipManager.AirCommand;

import java.io.File;

public class Decompress 
{
	public static int READY = 1;
	public static int INPROGRESS = 2;
	
	protected Events _events = null;
	
	private UnzipTask _unzipTask;
	private String _location;
	
	protected int _status;
	
	public Decompress() 
	{
		_unzipTask = new UnzipTask(this);
		_status = READY;
	}
	
	public void unzip(String zip, String location) 
	{
		this._location = location;
		
		// An AsyncTask can run only once, so a fresh task is made after each finish or cancel
		// before the next run.
		if(_status == READY)
		{
			if(AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "status: "+_unzipTask.getStatus());
			
			_unzipTask.execute(zip, location);
		}
		else
		{
			// Fails with NullPointerException if no listener was added before this call.
			_events.onError("unzip is already in progress!");
		}
	}
	
	protected void taskFinished() 
	{
		_unzipTask = new UnzipTask(this);
		_status = READY;
		_events.onComplete();
	}
	
	public void addListener(Events listener)
	{
		_events = listener;
	}
	
	public boolean cancel(boolean removeFile)
	{
		boolean result = false;
		
		// Nothing is running, so there is nothing to cancel and false is returned.
		if(_status == READY) return result;
		
		if(_unzipTask.getStatus() == AsyncTask.Status.RUNNING || _unzipTask.getStatus() == AsyncTask.Status.PENDING) 
		{
			_unzipTask.cancel(true);
			_unzipTask = null;
			
			if(removeFile) 
			{
				// Deletes the whole target folder, including files that were there before the
				// unzip began.
				recursiveDelete(new File(_location));
			}
			_unzipTask = new UnzipTask(this);
			result = true;
		}
		
		return result;
	}
	
	private void recursiveDelete(File fileOrDirectory) 
	{
	    if(fileOrDirectory.isDirectory())
	    {
	        // listFiles returns null when the folder cannot be read, which would throw here.
	        for (File child : fileOrDirectory.listFiles()) 
	        {
	            recursiveDelete(child);
	        }
	    }

	    fileOrDirectory.delete();
	}
}
