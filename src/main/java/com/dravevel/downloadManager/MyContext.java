package com.dravevel.downloadManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * The context that MyExtension gives AIR: its two functions, each switching on its first argument.
 */
public class MyContext extends FREContext
{
	@Override
	public Map<String, FREFunction> getFunctions()
	{
		// Both functions are registered under the names AIR calls them by; the tests reach the
		// download side through "downloadManager".
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put("downloadManager", new AirCommand());
		functions.put("zipManager", new com.dravevel.zipManager.AirCommand());
		return functions;
	}

	@Override
	public void dispose() {}
}
