// Stand-in for the AIR runtime's Java API (com.adobe.fre): an ActionScript BitmapData whose
// width*height*4 pixel bytes are reachable between acquire and release.
package com.adobe.fre;

import java.nio.ByteBuffer;

public class FREBitmapData extends FREObject
{
	private final int _width;
	private final int _height;
	private final ByteBuffer _bits;
	private boolean _acquired;

	private FREBitmapData(int width, int height, Byte[] fillColor)
	{
		super(null);
		_width = width;
		_height = height;
		_bits = ByteBuffer.allocate(width * height * 4);
		for (int i = 0; i < _bits.capacity(); i++) _bits.put(i, fillColor[i % 4]);
	}

	/**
	 * The transparent flag is ignored here, whereas AIR's BitmapData keeps it as whether the
	 * bitmap has an alpha channel.
	 */
	public static FREBitmapData newBitmapData(int width, int height, boolean transparent, Byte[] fillColor) throws FREASErrorException, FREWrongThreadException, IllegalStateException
	{
		return new FREBitmapData(width, height, fillColor);
	}

	public void acquire() throws FREInvalidObjectException, FREWrongThreadException
	{
		_acquired = true;
	}

	public void release() throws FREInvalidObjectException, FREWrongThreadException
	{
		_acquired = false;
	}

	public int getWidth() throws FREInvalidObjectException, FREWrongThreadException
	{
		return _width;
	}

	public int getHeight() throws FREInvalidObjectException, FREWrongThreadException
	{
		return _height;
	}

	public ByteBuffer getBits() throws FREInvalidObjectException, FREWrongThreadException
	{
		if (!_acquired) throw new IllegalStateException("getBits needs acquire");
		_bits.rewind();
		return _bits;
	}
}
