package com.dravevel.zipManager.lib;

import android.os.AsyncTask;

/**
 * The callbacks that UnzipTask and ZipTask share; each does its own work in doInBackground.
 */
abstract class ArchiveTask extends AsyncTask<String, Integer, String> 
{
	/**
	 * ZipTask reads each file in steps of this many bytes.
	 */
	protected final int BUFFER = 2048;
	
	protected Archiver _caller = null;
	
	public ArchiveTask(Archiver caller)
	{
		// The owner whose status and listener these callbacks update.
		_caller = caller;
	}

	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
		
		// Runs on the UI thread before doInBackground, so a second call is rejected from this
		// point on.
		_caller._status = Archiver.INPROGRESS;
		_caller._events.onStarted();
	}

	@Override
	protected void onProgressUpdate(Integer... values) 
	{
		super.onProgressUpdate(values);
		
		// values[0] is the percent of entries done.
		_caller._events.onProgress(values[0]);
	}

	@Override
	protected void onPostExecute(String result) 
	{
		super.onPostExecute(result);
		
		// doInBackground returns null when the job is done, or the error's message when it failed.
		_caller.taskFinished(result == null);
	}
	
	@Override
	protected void onCancelled() 
	{
		super.onCancelled();
		
		// Only the status is reset; Archiver.cancel supplies the new task.
		_caller._status = Archiver.READY;
	}
}
