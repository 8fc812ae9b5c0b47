// Stand-in for the AIR runtime's Java API (com.adobe.fre): an ActionScript value holding a String, int, double or boolean.
package com.adobe.fre;

public class FREObject
{
	private final Object _value;

	protected FREObject(Object value)
	{
		_value = value;
	}

	/**
	 * This builds the object on any thread, unlike AIR, which throws FREWrongThreadException when
	 * called off the thread of a running extension call.
	 */
	public static FREObject newObject(String value) throws FREWrongThreadException
	{
		return new FREObject(value);
	}

	public static FREObject newObject(int value) throws FREWrongThreadException
	{
		return new FREObject(value);
	}

	public static FREObject newObject(double value) throws FREWrongThreadException
	{
		return new FREObject(value);
	}

	public static FREObject newObject(boolean value) throws FREWrongThreadException
	{
		return new FREObject(value);
	}

	public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException
	{
		return as(String.class);
	}

	public int getAsInt() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException
	{
		return as(Integer.class);
	}

	public double getAsDouble() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException
	{
		return as(Double.class);
	}

	public boolean getAsBool() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException
	{
		return as(Boolean.class);
	}

	private <T> T as(Class<T> type) throws FRETypeMismatchException
	{
		if (!type.isInstance(_value)) throw new FRETypeMismatchException(_value + " is not a " + type.getSimpleName());
		return type.cast(_value);
	}

	/**
	 * The value as ActionScript prints it: a whole Number without a decimal point.
	 */
	@Override
	public String toString()
	{
		if (_value instanceof Double && (Double) _value == Math.rint((Double) _value)) return String.valueOf(((Double) _value).longValue());
		return String.valueOf(_value);
	}
}
