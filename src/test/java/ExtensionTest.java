/*
 * Checks, under Robolectric, what an AIR host meets first: the context's function table, the
 * version that GetVersionCode prints, and the gate that keeps jobs idle until the demo dialog is
 * confirmed. The gate test drives an AirHost, which records every status event code in host.codes,
 * so an empty list shows that neither function reported anything before host.ok().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import air.com.swatch.flikflak.GetVersionCode;

import com.adobe.fre.FREFunction;
import com.dravevel.downloadManager.MyExtension;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the context that AIR gets, and the demo notice that holds the jobs back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensionTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void contextGivesBothFunctions()
	{
		Map<String, FREFunction> functions = new MyExtension().createContext("").getFunctions();
		assertTrue(functions.get("downloadManager") instanceof com.dravevel.downloadManager.AirCommand);
		assertTrue(functions.get("zipManager") instanceof com.dravevel.zipManager.AirCommand);
	}

	@Test
	public void versionIsPrinted()
	{
		// System.out is swapped for a buffer and put back in finally, so a throwing main cannot
		// leave later tests printing into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			GetVersionCode.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// trim drops any trailing line break.
		assertEquals("1.0.15", printed.toString().trim());
	}

	@Test
	public void jobsWaitForTheDemoNotice() throws Exception
	{
		AirHost host = new AirHost();
		host.open();
		File zip = new File(temp.getRoot(), "out.zip");
		host.call("downloadManager", "isTestVersion");
		// String.valueOf prints the returned FREObject, so a whole Number -1 and an int -1 both
		// read as "-1".
		assertEquals("-1", String.valueOf(host.call("downloadManager", "Android_dm_manager_start", "http://127.0.0.1:1/a", "/a", "", "", "", false)));
		assertEquals(null, host.call("downloadManager", "startDownload", 1));
		host.call("zipManager", "isTestVersion");
		host.call("zipManager", "zip", zip.getPath(), temp.getRoot().getPath());
		assertTrue(host.codes.isEmpty());
		assertFalse(zip.exists());

		host.ok();
		// After OK the same zip call runs: a fresh empty folder is zipped and onCompleted arrives.
		host.call("zipManager", "zip", zip.getPath(), temp.newFolder("in").getPath());
		host.waitFor("onCompleted");
		assertTrue(zip.exists());
	}
}
