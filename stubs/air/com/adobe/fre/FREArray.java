// Stand-in for the AIR runtime's Java API (com.adobe.fre): an ActionScript Array holding its elements.
package com.adobe.fre;

public class FREArray extends FREObject
{
	private final FREObject[] _elements;

	private FREArray(int length)
	{
		super(null);
		_elements = new FREObject[length];
	}

	public static FREArray newArray(int numElements) throws FREASErrorException, FREWrongThreadException, IllegalStateException
	{
		return new FREArray(numElements);
	}

	public long getLength() throws FREInvalidObjectException, FREWrongThreadException
	{
		return _elements.length;
	}

	public FREObject getObjectAt(long index) throws FREInvalidObjectException, FREWrongThreadException
	{
		return _elements[(int) index];
	}

	public void setObjectAt(long index, FREObject value) throws FREInvalidObjectException, FRETypeMismatchException, FREWrongThreadException
	{
		_elements[(int) index] = value;
	}
}
