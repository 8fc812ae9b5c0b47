/*
 * Creates the context the runtime asks for and keeps it in a static field used to send status
 * events; dispose disposes it and clears the field.
 */
package com.dravevel.downloadManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class MyExtension implements FREExtension
{
	public static FREContext AS3_CONTEXT;


	@Override
	public void initialize() {}

	@Override
	public FREContext createContext(String contextType) 
	{  
		AS3_CONTEXT = new MyContext();
		return AS3_CONTEXT;
	}

	@Override
	public void dispose() 
	{  
		AS3_CONTEXT.dispose();
		AS3_CONTEXT = null;
	}
}
