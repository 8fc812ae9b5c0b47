/*
 * Runs the downloadManager function against a local TestServer, with a fresh temporary folder for
 * each test, and checks the events, the saved bytes, the range requests and the stored states.
 * setUp inits the manager and tearDown disposes it, so no download outlives its test. Served data
 * comes from a Random seeded by its length, so a given size always gives the same bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The downloadManager function's own download manager, against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final AirHost host = new AirHost();
	private TestServer server;
	private File folder;

	@Before
	public void setUp() throws Exception
	{
		server = new TestServer();
		folder = new File(temp.getRoot(), "downloads");
		host.open();
		call("isTestVersion");
		host.ok();
		// init answers with its own name, and 3 is the maxChunks that splits a resumable task into
		// three parts.
		assertEquals("init", call("init", folder.getPath(), 3));
	}

	@After
	public void tearDown() throws Exception
	{
		call("dispose");
		server.close();
	}

	private String call(Object... args) throws Exception
	{
		return String.valueOf(host.call("downloadManager", args));
	}

	private static byte[] bytes(int length)
	{
		byte[] data = new byte[length];
		new Random(length).nextBytes(data);
		return data;
	}

	/** Adds a task for a served file and returns its id. */
	private int add(String name, byte[] data, boolean priority) throws Exception
	{
		// With overwrite false, a name already in the folder gives -1, which parseInt still reads.
		return Integer.parseInt(call("addTask3", name, server.serve("/" + name, data), false, priority));
	}

	private JSONObject status(int id) throws Exception
	{
		return new JSONObject(call("singleDownloadStatus", id));
	}

	private void assertSaved(String name, byte[] data) throws Exception
	{
		assertArrayEquals(data, Files.readAllBytes(new File(folder, name).toPath()));
	}

	/** Starts the task saved as a.bin and checks that it completes with the served bytes. */
	private void downloadWhole(int id, byte[] data) throws Exception
	{
		call("startDownload", id);
		host.waitFor("DownloadCompleted");
		assertSaved("a.bin", data);
	}

	@Test
	public void downloadsInPartsWithTheEventsInOrder() throws Exception
	{
		byte[] data = bytes(100000);
		int id = add("a.bin", data, false);

		assertEquals("startDownload", call("startDownload", id));
		host.waitFor("DownloadCompleted");

		List<String> codes = new ArrayList<>(host.codes);
		// Index 1 checks that progress comes straight after the start; the rest of the order is
		// then compared with the progress events removed.
		assertEquals("DownloadProcess", codes.get(1));
		codes.removeIf(code -> code.equals("DownloadProcess"));
		assertEquals(Arrays.asList("DownloadStarted", "DownloadFinished", "DonwloadRebuildStart", "DonwloadRebuildFinished", "DownloadCompleted"), codes);
		// The manager sends progress only when its whole percent changes, so each value must rise,
		// and only the last one, at 100, may report the full length.
		for (double percent = -1; percent < 100; )
		{
			JSONObject progress = new JSONObject(host.waitFor("DownloadProcess"));
			assertTrue(progress.getDouble("PERCENT") > percent);
			percent = progress.getDouble("PERCENT");
			assertEquals(percent == 100, progress.getLong("downloadLength") == data.length);
		}

		assertSaved("a.bin", data);
		// the probe, then three parts
		assertEquals(4, server.ranges.size());
		assertEquals(0, folder.list((dir, name) -> name.endsWith(".part")).length);
		assertEquals(4, status(id).getInt("state"));
	}

	@Test
	public void downloadsInOnePartWhereTheServerTakesNoRanges() throws Exception
	{
		server.acceptRanges = false;
		byte[] data = bytes(50000);
		downloadWhole(add("a.bin", data, false), data);
		// Without ranges, the probe and a single part make the only two requests.
		assertEquals(2, server.ranges.size());
	}

	@Test
	public void pausedDownloadGoesOnFromWhereItStopped() throws Exception
	{
		server.slowMillis = 20;
		byte[] data = bytes(300000);
		int id = add("a.bin", data, false);
		call("startDownload", id);
		// Waiting for two progress events makes sure some bytes are on disk before the pause.
		host.waitFor("DownloadProcess");
		host.waitFor("DownloadProcess");

		call("pauseDownload", id);
		host.waitFor("DownloadPaused");
		JSONObject paused = status(id);
		assertEquals(2, paused.getInt("state"));
		assertTrue(paused.getLong("downloadLength") > 0);

		server.slowMillis = 0;
		server.ranges.clear();
		downloadWhole(id, data);
		// after the probe, the parts ask for just the bytes they lack
		long requested = 0;
		for (String range : server.ranges.subList(1, server.ranges.size()))
		{
			String[] ends = range.substring("bytes=".length()).split("-");
			// A Range header is bytes=from-to with both ends included, so bytes=100-199 counts
			// 100.
			requested += Long.parseLong(ends[1]) - Long.parseLong(ends[0]) + 1;
		}
		// While paused, downloadLength is the summed length of the part files, so the resumed
		// parts must ask for exactly the rest.
		assertEquals(data.length - paused.getLong("downloadLength"), requested);
	}

	@Test
	public void disposePausesDownloadsAndInitWorksAgain() throws Exception
	{
		server.slowMillis = 20;
		byte[] data = bytes(200000);
		int id = add("a.bin", data, false);
		call("startDownload", id);
		host.waitFor("DownloadProcess");

		call("dispose");
		// dispose pauses the running task, so the paused event still arrives.
		host.waitFor("DownloadPaused");
		server.slowMillis = 0;
		// init after dispose reaches the same stored task, because the closed database helper
		// opens again on its next use.
		call("init", folder.getPath(), 3);
		downloadWhole(id, data);
	}

	@Test
	public void brokenConnectionLeavesTheTaskPaused() throws Exception
	{
		// With cut set, a part is expected to come back short, and the manager marks the task
		// paused instead of joining it.
		server.cut = true;
		byte[] data = bytes(60000);
		int id = add("a.bin", data, false);
		call("startDownload", id);
		host.waitFor("connectionLost");
		assertEquals(2, status(id).getInt("state"));

		server.cut = false;
		downloadWhole(id, data);
	}

	@Test
	public void queueDownloadsAllAtMostPerTimeAtOnce() throws Exception
	{
		byte[][] data = { bytes(40000), bytes(50000), bytes(60000) };
		add("0.bin", data[0], false);
		add("1.bin", data[1], false);
		// Only the last task has priority, so with priority on the queue must start it first even
		// though it was added last.
		int first = add("2.bin", data[2], true);

		// startQueueDownload answers nothing, and a second call while the queue runs is answered
		// by an exception event.
		assertEquals("null", call("startQueueDownload", 2, 1));
		call("startQueueDownload", 2, 1);
		assertEquals("queueDownloadInProgressException", host.waitFor("Exception"));
		for (int i = 0; i < 3; i++) host.waitFor("DownloadCompleted");
		for (int i = 0; i < 3; i++) assertSaved(i + ".bin", data[i]);

		// Counting starts against completions in the recorded order checks the limit of two at
		// once.
		int running = 0;
		for (String code : host.codes)
		{
			if (code.equals("DownloadStarted")) assertTrue(++running <= 2);
			if (code.equals("DownloadCompleted")) running--;
		}
		assertEquals(String.valueOf(first), host.waitFor("DownloadStarted"));

		call("pauseQueueDownload");
		// After the last task ends, the queue clears itself, so pausing it reports that none is
		// running.
		assertEquals("queueDownloadNotStartedException", host.waitFor("Exception"));
	}

	@Test
	public void unreachableUrlSendsAnException() throws Exception
	{
		TestServer gone = new TestServer();
		// The URL points at a server that is closed at once, so the probe fails and startDownload
		// throws.
		String url = gone.serve("/gone.bin", bytes(10));
		gone.close();
		call("startDownload", Integer.parseInt(call("addTask3", "gone.bin", url, false, false)));
		assertEquals("startDownloadException", host.waitFor("Exception"));
	}

	@Test
	public void reportsFollowTheStoredTasks() throws Exception
	{
		byte[] data = bytes(20000);
		int done = add("done.bin", data, false);
		int waiting = add("waiting.bin", data, false);
		call("startDownload", done);
		host.waitFor("DownloadCompleted");

		// done.bin now exists and overwrite is false, so the add is refused.
		assertEquals("-1", call("addTask3", "done.bin", server.serve("/x", data), false, false));
		assertEquals(waiting, new JSONArray(call("downloadTasksInSameState", 0)).getJSONObject(0).getInt("token"));
		JSONArray completed = new JSONArray(call("lastCompletedDownloads"));
		assertEquals(1, completed.length());
		assertEquals(done, completed.getJSONObject(0).getInt("token"));
		assertEquals(data.length, completed.getJSONObject(0).getLong("downloadLength"));
		assertEquals("true", call("notifiedTaskChecked"));
		assertEquals("[]", call("lastCompletedDownloads"));
		// A second check finds no unmarked row, so the update changes nothing.
		assertEquals("false", call("notifiedTaskChecked"));

		// a new manager on the same app sees the stored tasks
		AirHost again = new AirHost();
		again.open();
		// The second host builds its own manager on the same app, which reads the same database
		// file.
		assertEquals(4, new JSONObject(String.valueOf(again.call("downloadManager", "singleDownloadStatus", done))).getInt("state"));

		assertEquals("true", call("delete", done, true));
		assertFalse(new File(folder, "done.bin").exists());
		assertEquals("false", call("delete", done, true));
		assertEquals("[]", call("downloadTasksInSameState", 4));
	}
}
