/*
 * Static helpers that convert between Java values and FREObject values in both directions, for use
 * by the command handler. Nearly all catch the FRE exceptions themselves and fall back to null,
 * false, or a partly filled result instead of throwing.
 */
package com.dravevel.downloadManager;

import android.graphics.Bitmap;

import com.adobe.fre.FREASErrorException;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class Conversions
{
	/*
	  Converting Java structure to AS3 structure
	*/
    public static FREObject JavatoAS3String(String input)
    {
		// Each JavatoAS3* helper returns null when FREObject creation throws
		// FREWrongThreadException.
		FREObject s = null;
		try {
			s = FREObject.newObject(input);
		} catch (FREWrongThreadException e) {
		}
		return s;
	}
	

	public static FREObject JavatoAS3Boolean(Boolean input) 
	{		 
		FREObject s = null;
		try {
			// input is unboxed before the call, so it must not be null.
			s = FREObject.newObject(input.booleanValue());
		} catch (FREWrongThreadException e) {
		}
		return s;
	}
	
	
	public static FREObject JavatoAS3Integer(int input) 
	{		 
		FREObject s = null;
		try {
			s = FREObject.newObject(input);
		} catch (FREWrongThreadException e) {
		}
		return s;
	}
	
	
	public static FREObject JavatoAS3Double(double input) 
	{		 
		FREObject s = null;
		try {
			s = FREObject.newObject(input);
		} catch (FREWrongThreadException e) {
		}
		return s;
	}
	
	
	public static FREObject JavatoAS3Long(Long input) 
	{	
		FREObject s = null;
		try {
			// Same unboxing rule as the Boolean helper: a null Long is not accepted.
			s = FREObject.newObject(input.longValue());
		} catch (FREWrongThreadException e) {
		}
		return s;
	}
	
	
	// Array of String
	public static FREArray JavatoAS3Array_type_String(ArrayList<String> input)
    {
		 FREArray arr = null;
		 // Builds an array of the same length. An element that fails to set is skipped and the
		 // loop goes on. A creation failure stops the loop, returning the array filled so far, or
		 // null if newArray itself failed.
		 int lng = input.size();
		 
		 try {
			arr = FREArray.newArray(lng);
			 for(int i = 0; i < lng; i++)
			 {
			      FREObject currStr = FREObject.newObject(input.get(i));
			      try {
					arr.setObjectAt(i, currStr);
			      } catch (FREInvalidObjectException e) {
			      } catch (FRETypeMismatchException e) {
			      }
			 }
		} catch (IllegalStateException e1) {
		} catch (FREASErrorException e1) {
		} catch (FREWrongThreadException e1) {
		}
		 
		return arr;
	}
	
	
	/*
	  Converting AS3 structure to Java structure
	*/
	public static String AS3toJavaString(FREObject input)
	{
	    // Returns null when the object cannot be read as a string, for example when it holds a
	    // number or is no longer valid.
	    String msg = null;
	    try 
	    {
	    	msg = input.getAsString();
		} 
	    catch (IllegalStateException e) {}
		catch (FRETypeMismatchException e){}
	    catch (FREInvalidObjectException e) {}
		catch (FREWrongThreadException e) {}
	    
	    return msg;
	}
	
	
	public static Integer AS3toJavaInteger(FREObject input)
	{
		// Returns null on any read failure rather than a default number.
		Integer value = null;
		try {
			value = input.getAsInt();
		} catch (IllegalStateException e) { }
		  catch (FRETypeMismatchException e){}
		  catch (FREInvalidObjectException e){}
		  catch (FREWrongThreadException e){}
	  
	    return value;
	}
	
	
	public static double AS3toJavaDouble(FREObject input)
	{
		Double value = null;
		try {
			value = input.getAsDouble();
		} catch (IllegalStateException e) { }
		  catch (FRETypeMismatchException e){}
		  catch (FREInvalidObjectException e){}
		  catch (FREWrongThreadException e){}
	  
	    return value;
	}
	
	
	public static Boolean AS3toJavaBoolean(FREObject input) 
	{
		// Starts as false, so an unreadable value comes back as false, never null.
		Boolean r = false;
		
		try {
			r = input.getAsBool();
		} catch (IllegalStateException e) { }
		  catch (FRETypeMismatchException e){}
		  catch (FREInvalidObjectException e){}
		  catch (FREWrongThreadException e){}
		
		return r;
	}
	
	
	public static ArrayList<String> AS3toJavaArray_type_String(FREObject input)
	{
		// The cast throws ClassCastException if input is not an FREArray. An element that fails to
		// convert is added as null and keeps its position. A failure reading the array itself ends
		// the loop and returns the elements gathered so far.
		FREArray array = (FREArray) input;
		ArrayList<String> arr = new ArrayList<String>();
		
		try 
		{
			for (int i=0; i < array.getLength(); i++)
			{
				FREObject obj = array.getObjectAt(i);
				String str = AS3toJavaString(obj);
				arr.add(str);
			}
		} 
		catch (FREInvalidObjectException e) {
		} 
		catch (FREWrongThreadException e) {
		}
		
		return arr;
	    
	}
	
	
	public static ArrayList<Integer> AS3toJavaArray_type_Integer(FREObject input)
	{
		// Walks the array the same way as the String version, so an element that fails to convert
		// becomes a null entry.
		FREArray array = (FREArray) input;
		ArrayList<Integer> arr = new ArrayList<Integer>();
		
		try 
		{
			for (int i=0; i < array.getLength(); i++)
			{
				FREObject obj = array.getObjectAt(i);
				Integer value = AS3toJavaInteger(obj);
				arr.add(value);
			}
		} 
		catch (FREInvalidObjectException e) {
		} 
		catch (FREWrongThreadException e) {
		}
		
		return arr;
	    
	}
	
	
	public static FREBitmapData javaToAs3Bitmap(Bitmap bitmap)
	{
	    FREBitmapData freBitmapData = null;

	    try 
	    {
	        ByteArrayOutputStream stream = new ByteArrayOutputStream();
	        // The pixels are copied straight from the Bitmap's memory into the AS3 bitmap's buffer
	        // while it is acquired, so the two byte layouts must match.
	        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

	        Byte[] fillColor = {(byte)15, (byte)15, (byte)15, (byte)15};
	        freBitmapData = FREBitmapData.newBitmapData(bitmap.getWidth(), bitmap.getHeight(), true, fillColor);
	        freBitmapData.acquire();
	        bitmap.copyPixelsToBuffer(freBitmapData.getBits());
	        freBitmapData.release();
	    } 
	    catch (Exception e) {}
	 
	    return freBitmapData;
	 }
	
	
	public static Bitmap AS3toJavaBitmap(FREObject input) 
	{
		Bitmap result = null;

        try 
        {
        	FREBitmapData inputValue = (FREBitmapData) input;
            // Width and height are read under one acquire; the object is then acquired again to
            // take the pixel buffer.
            inputValue.acquire();

            int srcWidth = inputValue.getWidth();
            int srcHeight = inputValue.getHeight();

            inputValue.release();
            inputValue.acquire();

            ByteBuffer inPixels = inputValue.getBits();
            // ARGB_8888 uses 4 bytes per pixel, so a 10x10 image reads 400 bytes from the buffer.
            result = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
            result.copyPixelsFromBuffer(inPixels);
            inputValue.release();

        } 
        catch (IllegalStateException e) {
            e.printStackTrace();
        } 
        catch (FREInvalidObjectException e) {
            e.printStackTrace();
        } 
        catch (FREWrongThreadException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
        }
        
        // The result is null if any step throws. FRE and IllegalStateException failures are
        // printed, and any other exception is dropped silently.
        return result;
    }
}
