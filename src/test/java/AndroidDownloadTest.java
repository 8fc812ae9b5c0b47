/*
 * Drives the downloadManager function through an AirHost against a local TestServer, then checks
 * the JSON it answers and the events it sends. Each test opens the host and sends isTestVersion,
 * and host.ok is checked before any command.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Android_dm_manager_ commands on the system download service, and the Receiver that finishes
 * each job.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidDownloadTest
{
	private final AirHost host = new AirHost();
	private TestServer server;
	private final byte[] data = new byte[40000];

	@Before
	public void setUp() throws Exception
	{
		// A fixed seed makes the 40000 served bytes the same in every run, so the saved file can
		// be compared byte for byte.
		new Random(2).nextBytes(data);
		server = new TestServer();
		host.open();
		call("isTestVersion");
		host.ok();
	}

	@After
	public void tearDown()
	{
		server.close();
	}

	private String call(Object... args) throws Exception
	{
		return String.valueOf(host.call("downloadManager", args));
	}

	private String start(String url) throws Exception
	{
		return call("Android_dm_manager_start", url, "/dest", "renamed.bin", "title", "description", false);
	}

	@Test
	public void finishedJobIsMovedAndReported() throws Exception
	{
		// Slowing the server keeps the first job running long enough for the duplicate start and
		// the ongoing-jobs list to see it.
		server.slowMillis = 20;
		String url = server.serve("/a.bin", data);
		String id = start(url);
		assertNotEquals("-1", id);
		// A second start of the same URL while the first job runs gives -1.
		assertEquals("-1", start(url));
		assertEquals(id, String.valueOf(new JSONArray(call("Android_dm_manager_getOngoingJobs")).getJSONObject(0).getLong("id")));

		JSONObject job = new JSONObject(host.waitFor("onNativeLibDownloadJobFinished"));
		assertTrue(job.getBoolean("downloadStatus"));
		assertTrue(job.getBoolean("moveStatus"));
		// The folder /dest is taken relative to external storage, and the file carries the name
		// given to start.
		assertArrayEquals(data, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "dest/renamed.bin").toPath()));
		assertEquals("[]", call("Android_dm_manager_getOngoingJobs"));
	}

	@Test
	public void missingFileReportsAFailedDownload() throws Exception
	{
		// Swapping the path after serving makes the request name a file the server was never
		// given.
		start(server.serve("/a.bin", data).replace("a.bin", "missing.bin"));
		JSONObject job = new JSONObject(host.waitFor("onNativeLibDownloadJobFinished"));
		assertFalse(job.getBoolean("downloadStatus"));
		assertEquals("[]", call("Android_dm_manager_getOngoingJobs"));
	}

	@Test
	public void cancelRemovesAPendingJob() throws Exception
	{
		server.slowMillis = 50;
		String url = server.serve("/a.bin", data);
		start(url);
		call("Android_dm_manager_cancelByURL", url);
		assertEquals("[]", call("Android_dm_manager_getOngoingJobs"));
		// Cancelling a URL that has no job left gives null.
		assertEquals("null", call("Android_dm_manager_cancelByURL", url));
	}

	@Test
	public void notificationClickOpensTheDownloadsList()
	{
		Application application = RuntimeEnvironment.getApplication();
		application.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
		// The broadcast is delivered only when the main looper runs, so idle comes before the
		// started activity is read.
		AirHost.idle();
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(application).getNextStartedActivity().getAction());
	}
}
