/*
 * Checks that Conversions turns each Java value into an AIR object and back unchanged: strings,
 * numbers, booleans, string and integer arrays, and bitmaps. It also checks that an object of the
 * wrong type gives null or false instead of throwing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREObject;
import com.dravevel.downloadManager.Conversions;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversionsTest
{
	@Test
	public void valuesGoBothWays() throws Exception
	{
		assertEquals("text", Conversions.AS3toJavaString(Conversions.JavatoAS3String("text")));
		assertEquals(Integer.valueOf(-7), Conversions.AS3toJavaInteger(Conversions.JavatoAS3Integer(-7)));
		assertEquals(2.5, Conversions.AS3toJavaDouble(Conversions.JavatoAS3Double(2.5)), 0);
		assertTrue(Conversions.AS3toJavaBoolean(Conversions.JavatoAS3Boolean(true)));
		// The long is read back through the double reader and compared as a double; 1234567890123
		// is below 2^53, so the value is exact.
		assertEquals(1234567890123.0, Conversions.AS3toJavaDouble(Conversions.JavatoAS3Long(1234567890123L)), 0);

		// The empty string checks that an empty element survives the round trip.
		ArrayList<String> strings = new ArrayList<>(Arrays.asList("a", "", "c"));
		assertEquals(strings, Conversions.AS3toJavaArray_type_String(Conversions.JavatoAS3Array_type_String(strings)));
		FREArray integers = FREArray.newArray(2);
		integers.setObjectAt(0, FREObject.newObject(4));
		integers.setObjectAt(1, FREObject.newObject(5));
		assertEquals(Arrays.asList(4, 5), Conversions.AS3toJavaArray_type_Integer(integers));
	}

	@Test
	public void bitmapsGoBothWays()
	{
		Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		bitmap.setPixel(0, 0, Color.RED);
		bitmap.setPixel(1, 0, Color.GREEN);
		bitmap.setPixel(0, 1, Color.BLUE);
		bitmap.setPixel(1, 1, Color.WHITE);

		// Four different colours catch swapped channels, rows or columns, which a single colour
		// would hide.
		Bitmap back = Conversions.AS3toJavaBitmap(Conversions.javaToAs3Bitmap(bitmap));

		for (int x = 0; x < 2; x++)
			for (int y = 0; y < 2; y++) assertEquals(bitmap.getPixel(x, y), back.getPixel(x, y));
	}

	@Test
	public void failedConversionGivesNullOrFalse()
	{
		// A string that holds a number is not read as one.
		assertNull(Conversions.AS3toJavaInteger(Conversions.JavatoAS3String("7")));
		assertFalse(Conversions.AS3toJavaBoolean(Conversions.JavatoAS3String("true")));
	}
}
