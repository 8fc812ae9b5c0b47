/*
 * Receives each native call from the AIR runtime, reads args[0] as a command name and maps it onto
 * the commands enum. It then runs either the DownloadManagerPro engine or an AndroidDMLib wrapper,
 * converting arguments and results through Conversions. Both helpers live in fields across calls
 * and are built lazily. The same object is handed to the engine as its listener, so progress
 * callbacks come back through the On* methods and are sent to ActionScript as status events on
 * MyExtension.AS3_CONTEXT. Once the demo dialog has been shown, startDownload and
 * Android_dm_manager_start act only after its OK button is pressed.
 */
package com.dravevel.downloadManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravevel.downloadManager.android.AndroidDMLib;
import com.dravevel.downloadManager.core.DownloadManagerPro;
import com.dravevel.downloadManager.report.ReportStructure;
import com.dravevel.downloadManager.report.exceptions.QueueDownloadInProgressException;
import com.dravevel.downloadManager.report.exceptions.QueueDownloadNotStartedException;
import com.dravevel.downloadManager.report.listener.DownloadManagerListener;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirCommand implements FREFunction, DownloadManagerListener
{	
	private Activity _context;
	/**
	 * Set once the demo dialog has been shown. From then on, startDownload and
	 * Android_dm_manager_start check isDialogClicked before doing anything.
	 */
	private boolean isDialogCalled = false;
	/**
	 * Set when OK is pressed in the demo dialog. Neither flag is reset anywhere in this class, so
	 * one confirmation unlocks all later calls.
	 */
	private boolean isDialogClicked = false;
	
	/**
	 * Built on the first call of any command from the application context, then reused for every
	 * later call; the dispose command calls its dispose but keeps this reference.
	 */
	private DownloadManagerPro dm;
	/**
	 * Built by whichever Android_dm_manager_* command runs first, and reused until dispose.
	 */
	private AndroidDMLib androidDM;

	/**
	 * When true, every call logs its command name under TAG.
	 */
	public static boolean DEBUGGING = false;
	public static String TAG = "downloadManager";
	
	/**
	 * The dialog cannot be cancelled. isDialogCalled is set as soon as show() returns, but
	 * isDialogClicked waits for the OK press, so the gated commands are ignored in between.
	 */
	private void showTestVersionDialog(FREContext context) 
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context.getActivity());
		dialogBuilder.setTitle("ANE DEMO VERSION");
		dialogBuilder.setMessage("You are using a demo version of this extension. www.extension-vendor.example");
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.dismiss();
				isDialogClicked = true;
			}
		});
		AlertDialog myAlert = dialogBuilder.create();
		myAlert.show();
		isDialogCalled = true;
	}
	
	
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		// the command string is mapped to the "commands" enum and branched with a switch
		
		// extracting first argument as a command string 
		FREObject result = null;
		// args[0] must match a commands constant exactly, case included; commands.valueOf throws
		// IllegalArgumentException for any other string.
		String command = Conversions.AS3toJavaString(args[0]);
		_context = context.getActivity();
		
		if(AirCommand.DEBUGGING) Log.i(TAG, "command = " + command);
		
		// initializing main object
		if (dm == null) dm = new DownloadManagerPro(context.getActivity().getApplicationContext());
		
      	switch ( commands.valueOf(command) )
      	{	
      		case isTestVersion :
      			// The command returns null; only the dialog flags change.
      			showTestVersionDialog(context);
      			break;
      			
			case init :
			{
				String sdCardFolderAddress =	Conversions.AS3toJavaString(args[1]);
				int maxChunks = 				Conversions.AS3toJavaInteger(args[2]);
				
				// Passing this object as the listener routes the engine's callbacks to the On*
				// methods below.
				dm.init(sdCardFolderAddress, maxChunks, this);
				
				result = Conversions.JavatoAS3String("init");
				break;
			}
			
			case addTask3 :
			{
				String saveName = 	Conversions.AS3toJavaString(args[1]);
				String url =  		Conversions.AS3toJavaString(args[2]);
				boolean overwrite = Conversions.AS3toJavaBoolean(args[3]);
				boolean priority =  Conversions.AS3toJavaBoolean(args[4]);
				
				// The engine's int id for the new task goes back to the caller; the per-task
				// commands later read an int id from args[1].
				int id = dm.addTask(saveName, url, overwrite, priority);
				result = Conversions.JavatoAS3Integer(id);
				break;
			}
			
			case startDownload :
			{
				// while the demo dialog is shown and not yet confirmed, the call is ignored
				if (isDialogCalled)
				{
					if (isDialogClicked)
					{
						int id =  Conversions.AS3toJavaInteger(args[1]);
						
						try {
							dm.startDownload(id);
						} 
						catch (IOException e) {
							// An IOException from the engine becomes a status event with code
							// startDownloadException, and the call still returns the startDownload
							// string.
							MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("Exception", "startDownloadException");
							e.printStackTrace();
						}
						
						result = Conversions.JavatoAS3String("startDownload");
					}
				}
				else
				{
					// If the dialog was never shown, the download starts directly; this branch
					// repeats the confirmed one.
					int id =  Conversions.AS3toJavaInteger(args[1]);
					try {
						dm.startDownload(id);
					} 
					catch (IOException e) {
						MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("Exception", "startDownloadException");
						e.printStackTrace();
					}
					
					result = Conversions.JavatoAS3String("startDownload");
				}
				
				break;
			}			
			
			case pauseDownload :
			{
				int id =  Conversions.AS3toJavaInteger(args[1]);
				dm.pauseDownload(id);
				
				result = Conversions.JavatoAS3String("pauseDownload");
				break;
			}
			
			case startQueueDownload :
			{
				int downloadTaskPerTime = Conversions.AS3toJavaInteger(args[1]);
				int priority =  Conversions.AS3toJavaInteger(args[2]);
			
				try 
				{
					// A QueueDownloadInProgressException is reported only as a status event.
					// Either way this command returns null.
					dm.startQueueDownload(context.getActivity(), downloadTaskPerTime, priority);
				} 
				catch (QueueDownloadInProgressException e) {
					e.printStackTrace();
					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("Exception", "queueDownloadInProgressException");
				}
				break;
			}
			
			
			case pauseQueueDownload :
			{
				try 
				{
					// Returns null; a queue that was not started is reported through the
					// queueDownloadNotStartedException status event.
					dm.pauseQueueDownload();
				} 
				catch (QueueDownloadNotStartedException e) {
					e.printStackTrace();
					MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("Exception", "queueDownloadNotStartedException");
				}
				break;
			}
			
			case singleDownloadStatus :
			{
				int id =  Conversions.AS3toJavaInteger(args[1]);
				ReportStructure rs = dm.singleDownloadStatus(id);
				
				// The report is serialized with toJsonObject and passed back as a JSON string.
				result = Conversions.JavatoAS3String( rs.toJsonObject().toString() );
				break;
			}
			
			case downloadTasksInSameState :
			{
				int state =  Conversions.AS3toJavaInteger(args[1]);
				// Each matching report becomes one element of a JSON array string, so an empty
				// list gives "[]".
				List<ReportStructure> allTasks = dm.downloadTasksInSameState(state);
				
  				JSONArray jsonArray = new JSONArray();
  				
  				for (ReportStructure taskReport : allTasks)  {
  					jsonArray.put(taskReport.toJsonObject());
  				}
  				
  				result = Conversions.JavatoAS3String(jsonArray.toString());	
				break;
			}
			
			case lastCompletedDownloads :
			{
				// Same serialization as downloadTasksInSameState, applied to the engine's last
				// completed reports.
				List<ReportStructure> lastCompleted = dm.lastCompletedDownloads();
				
  				JSONArray jsonArray = new JSONArray();

  				for (ReportStructure taskReport : lastCompleted)  {
  					jsonArray.put(taskReport.toJsonObject());
  				}
  				
  				result = Conversions.JavatoAS3String(jsonArray.toString());	
				break;
			}
			
			case notifiedTaskChecked :
			{
				boolean done = dm.notifiedTaskChecked();
				result = Conversions.JavatoAS3Boolean(done);
				break;
			}
			
			case delete :
			{
				int token = 				Conversions.AS3toJavaInteger(args[1]);
				boolean deleteTaskFile = 	Conversions.AS3toJavaBoolean(args[2]);
				
				// args[2] decides whether the task's file is also removed. The engine's boolean
				// result is returned as is.
				boolean deleted = dm.delete(token, deleteTaskFile);
				result = Conversions.JavatoAS3Boolean(deleted);
				break;
			}
			
			case dispose :
			{
				dm.dispose();
				
				// Clearing androidDM makes the next Android_dm_manager_* command build a fresh
				// wrapper.
				if (androidDM != null)
				{
					androidDM.dispose();
					androidDM = null;
				}
				
				result = null;
				break;
			}
			
			case Android_dm_manager_start : 
			{
				// Same gating as startDownload, except that an unconfirmed dialog returns -1
				// instead of null.
				if (isDialogCalled)
				{
					if (isDialogClicked)
					{
						if (androidDM == null) androidDM = new AndroidDMLib( context.getActivity() );
						
						String source = 		Conversions.AS3toJavaString(args[1]);
						String destination = 	Conversions.AS3toJavaString(args[2]);
						String newName = 		Conversions.AS3toJavaString(args[3]);
						
						String title = 			Conversions.AS3toJavaString(args[4]);
						String description = 	Conversions.AS3toJavaString(args[5]);
						
						boolean overwrite = Conversions.AS3toJavaBoolean(args[6]);
						
						// args[1] to args[6] are source, destination, new name, title, description
						// and overwrite. The wrapper's id goes back as an AS3 number built from a
						// long.
						Long downloadID =  androidDM.start(source, destination, newName, title, description, overwrite);
						result = Conversions.JavatoAS3Long(downloadID);
					}
					else
					{
						// -1 tells the caller that nothing was started.
						result = Conversions.JavatoAS3Long(-1L);
					}
				}
				else
				{
					if (androidDM == null) androidDM = new AndroidDMLib( context.getActivity() );
					
					String source = 		Conversions.AS3toJavaString(args[1]);
					String destination = 	Conversions.AS3toJavaString(args[2]);
					String newName = 		Conversions.AS3toJavaString(args[3]);
					
					String title = 			Conversions.AS3toJavaString(args[4]);
					String description = 	Conversions.AS3toJavaString(args[5]);
					
					boolean overwrite = Conversions.AS3toJavaBoolean(args[6]);
					
					Long downloadID =  androidDM.start(source, destination, newName, title, description, overwrite);
					result = Conversions.JavatoAS3Long(downloadID);
				}
				
				break;
			}
			
			case Android_dm_manager_getOngoingJobs :
			{
				if (androidDM == null) androidDM = new AndroidDMLib( context.getActivity() );
				result = Conversions.JavatoAS3String( androidDM.getOngoingJobs() );
				break;
			}
			
			case Android_dm_manager_cancelByURL :
			{
				if (androidDM == null) androidDM = new AndroidDMLib( context.getActivity() );
				// The second argument is always false here, and the command returns null.
				androidDM.cancelByURL( Conversions.AS3toJavaString(args[1]), false);
				break;
			}
	  }
	
	  return result;
	}
	/**
	 * Constant names are the exact strings callers send in args[0], so renaming one breaks callers
	 * that still send the old name.
	 */
	private enum commands { isTestVersion, init, addTask3, startDownload, pauseDownload, startQueueDownload, pauseQueueDownload, singleDownloadStatus, downloadTasksInSameState, lastCompletedDownloads, notifiedTaskChecked, delete, dispose, Android_dm_manager_start, Android_dm_manager_getOngoingJobs, Android_dm_manager_cancelByURL }


	@Override
	public void OnDownloadStarted(long taskId) 
	{
		// Every listener callback dispatches through the static context set by
		// MyExtension.createContext and sends the task id as its decimal string.
		MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("DownloadStarted", String.valueOf(taskId));
	}
	

	@Override
	public void OnDownloadPaused(long taskId) 
	{
		MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("DownloadPaused", String.valueOf(taskId));
	}
	

	@Override
	public void onDownloadProcess(long taskId, double percent, long downloadedLength) 
	{
		// Builds {token, PERCENT, downloadLength}. PERCENT is sent as a string, so percent 42.5
		// gives "42.5" while the other two stay numbers. If a put throws, whatever was added so
		// far is still dispatched.
		JSONObject json = new JSONObject();
  		
  		try {
			json.put("token", taskId).put(
					  "PERCENT", ""  + percent).put(
					  "downloadLength", downloadedLength);
		} catch (JSONException e) {
			e.printStackTrace();
		}
  		
		MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("DownloadProcess", json.toString());
	}
	

	@Override
	public void OnDownloadFinished(long taskId) 
	{
		MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("DownloadFinished", String.valueOf(taskId));
	}
	

	@Override
	public void OnDownloadRebuildStart(long taskId) 
	{
		MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("DonwloadRebuildStart", String.valueOf(taskId));
	}
	

	@Override
	public void OnDownloadRebuildFinished(long taskId) 
	{
		MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("DonwloadRebuildFinished", String.valueOf(taskId));
	}
	

	@Override
	public void OnDownloadCompleted(long taskId) 
	{
		MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("DownloadCompleted", String.valueOf(taskId));
	}

	@Override
	public void connectionLost(long taskId) 
	{
		// Unlike the other callbacks, any exception here is swallowed, including one from a null
		// AS3_CONTEXT after MyExtension.dispose.
		try
		{
			MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("connectionLost", String.valueOf(taskId));
		}
		catch(Exception e){}
	}
}
