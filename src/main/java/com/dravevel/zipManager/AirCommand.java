/*
 * Receives string commands from AIR (Adobe's runtime for ActionScript apps) and turns them into
 * zip, unzip, cancel or demo-dialog actions. Zip and unzip create one Compress or Decompress per
 * instance on first use and register onEvents on it. They pass the source path and the target
 * folder, with a slash added. Progress and results go back to ActionScript as status events
 * through MyExtension.AS3_CONTEXT. After the demo dialog has been shown, zip and unzip requests
 * are ignored until its OK button is pressed.
 */
package com.dravevel.zipManager;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravevel.downloadManager.Conversions;
import com.dravevel.downloadManager.MyExtension;
import com.dravevel.zipManager.lib.Compress;
import com.dravevel.zipManager.lib.Decompress;
import com.dravevel.zipManager.lib.Events;

public class AirCommand implements FREFunction
{
	public static boolean DEBUGGING = false;
    public static String TAG = "ZIP_MANAGER";
    
    /**
     * Command names from ActionScript must match these constants exactly.
     */
    private enum commands 
	{
    	isTestVersion,
		zip,
		cancelZipping,
		unzip,
		cancelUnzipping;
    };
    
    private Compress _compress;
    private Decompress _decompress;
    
    /**
     * Set once the dialog is shown, and set again on each later call; the dialog is never reset.
     */
    private boolean isDialogCalled = false;
    private boolean isDialogClicked = false;
    
    /**
     * Sends progress as decimal text, so 42 percent arrives as "42".
     */
    final Events onEvents = new Events()
	{
		@Override
		public void onStarted() 
		{
			MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onStart", "");
		}
		
		@Override
		public void onError(String msg) 
		{
			MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onError", msg);
		}
		
		@Override
		public void onProgress(Integer perc) 
		{
			MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onProgress", perc+"");
		}
		
		@Override
		public void onComplete() 
		{
			MyExtension.AS3_CONTEXT.dispatchStatusEventAsync("onCompleted", "");
		}
	};
	
	private void showTestVersionDialog(final FREContext context)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context.getActivity());
		dialogBuilder.setTitle("ANE DEMO VERSION");
		dialogBuilder.setMessage("You are using a demo version of this extension! www.ane-vendor.example");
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
		// show does not block, so this is set at once, while isDialogClicked waits for the button.
		isDialogCalled = true;
	}
	
	@Override
	public FREObject call(FREContext context, FREObject[] params) 
	{
		String command = Conversions.AS3toJavaString(params[0]);
		FREObject result = null;
		
		// An unknown name makes valueOf throw IllegalArgumentException.
		switch(commands.valueOf(command))
		{
			case isTestVersion:
				showTestVersionDialog(context);
				break;
			case zip:
				// blocked while the demo dialog is shown and not yet confirmed
				if(!isDialogCalled || isDialogClicked)
				{
					if(_compress == null) _compress = new Compress();
					
					_compress.addListener(onEvents);
					_compress.zip(Conversions.AS3toJavaString(params[1]), Conversions.AS3toJavaString(params[2])+"/");
				}
				break;
			case cancelZipping:
				// _compress is only created by zip, so before a first zip there is nothing to cancel.
				result = Conversions.JavatoAS3Boolean(_compress != null && _compress.cancel(Conversions.AS3toJavaBoolean(params[1])));
				break;
			case unzip:
				if(!isDialogCalled || isDialogClicked)
				{
					if(_decompress == null) _decompress = new Decompress();
					
					_decompress.addListener(onEvents);
					// The slash matters because UnzipTask joins the folder and entry names by
					// plain concatenation, so "out" becomes "out/a.txt" rather than "outa.txt".
					_decompress.unzip(Conversions.AS3toJavaString(params[1]), Conversions.AS3toJavaString(params[2])+"/");
				}
				break;
			case cancelUnzipping:
				result = Conversions.JavatoAS3Boolean(_decompress != null && _decompress.cancel(Conversions.AS3toJavaBoolean(params[1])));
				break;
		}
		
		// Stays null for every command except the two cancel commands.
		return result;
	}
}
