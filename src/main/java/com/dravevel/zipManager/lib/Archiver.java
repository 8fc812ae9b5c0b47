package com.dravevel.zipManager.lib;

import android.os.AsyncTask;
import android.util.Log;

import com.dravevel.zipManager.AirCommand;

import java.io.File;

/**
 * What Compress and Decompress share: one task at a time, run off the main thread, with its
 * listener and its cancel.
 */
public abstract class Archiver
{
	/**
	 * _status holds one of these. start runs the task only at READY, and otherwise sends an error
	 * event.
	 */
	public static int READY = 1;
	public static int INPROGRESS = 2;
	
	protected Events _events = null;
	
	private ArchiveTask _task;
	private String _location;
	
	protected int _status;
	
	protected Archiver() 
	{
		// A task is ready from construction, so the first start can run it at once.
		_task = newTask();
		_status = READY;
	}
	
	protected abstract ArchiveTask newTask();
	
	/**
	 * Runs the task on source and target; name is the job's name in the error event, and location
	 * the file or folder that cancel(true) removes.
	 */
	protected void start(String name, String source, String target, String location) 
	{
		// An AsyncTask can run only once, so a fresh task is made after each finish or cancel
		// before the next run.
		if(_status == READY)
		{
			this._location = location;
			if(AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "status: "+_task.getStatus());
			
			_task.execute(source, target);
		}
		else
		{
			// Fails with NullPointerException if no listener was added before this call.
			_events.onError(name + " is already in progress!");
		}
	}
	
	protected void taskFinished(boolean completed) 
	{
		// Also called for failures, but only a completed job gets onComplete, because a failure
		// has already sent onError.
		_task = newTask();
		_status = READY;
		if(completed) _events.onComplete();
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
		
		// A task that has already finished is left alone, and false is returned.
		if(_task.getStatus() == AsyncTask.Status.RUNNING || _task.getStatus() == AsyncTask.Status.PENDING) 
		{
			_task.cancel(true);
			_task = null;
			
			if(removeFile) 
			{
				// For unzip this deletes the whole target folder, including files that were there
				// before the unzip began.
				recursiveDelete(new File(_location));
			}
			_task = newTask();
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
