// Stand-in for the AIR runtime's Java API (com.adobe.fre), which only the AIR host program provides.
package com.adobe.fre;

public class FREWrongThreadException extends Exception
{
	public FREWrongThreadException(String message)
	{
		super(message);
	}
}
