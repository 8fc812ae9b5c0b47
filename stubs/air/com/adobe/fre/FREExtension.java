// Stand-in for the AIR runtime's Java API (com.adobe.fre): the host loads an FREExtension and asks it for a context.
package com.adobe.fre;

public interface FREExtension
{
	public void initialize();
	public FREContext createContext(String contextType);
	public void dispose();
}
