// Stand-in for the AIR runtime's Java API (com.adobe.fre): the host program (stubs/host/AirHost here)
// gives the context its activity and takes the status events that it dispatches.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext
{
	public interface StatusEventListener
	{
		public void onStatusEvent(String code, String level);
	}

	private Activity _activity;
	private StatusEventListener _listener;

	public abstract Map<String, FREFunction> getFunctions();
	public abstract void dispose();

	/**
	 * Called by the host once the context is created.
	 */
	public void attach(Activity activity, StatusEventListener listener)
	{
		_activity = activity;
		_listener = listener;
	}

	public Activity getActivity()
	{
		return _activity;
	}

	public void dispatchStatusEventAsync(String code, String level)
	{
		// Synchronous on the caller's thread here; AIR dispatches asynchronously.
		if (_listener != null) _listener.onStatusEvent(code, level);
	}
}
