/*
 * Drives the zipManager function through an AirHost. setUp opens a context, calls isTestVersion
 * and presses OK on the demo dialog, so each test starts with jobs enabled. The tests build
 * folders or hand-made zips in a TemporaryFolder, start a zip or unzip, and then wait on the
 * host's status events. The level of an event carries a progress figure or an error message.
 * Events stay in the host until a wait takes them, so a test can check them after the job ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The zipManager function, after the demo notice is confirmed.
 */
@RunWith(RobolectricTestRunner.class)
public class ZipManagerTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final AirHost host = new AirHost();

	@Before
	public void setUp() throws Exception
	{
		host.open();
		call("isTestVersion");
		host.ok();
	}

	/**
	 * The result comes back as text through String.valueOf, so a boolean reads as "true" or
	 * "false" and a null result as "null".
	 */
	private String call(Object... args) throws Exception
	{
		return String.valueOf(host.call("zipManager", args));
	}

	/**
	 * Writes a zip whose only entry is the file itself, with no entries for its folders, and the
	 * text in the platform's default charset.
	 */
	private File oneEntryZip(String zipName, String entry, String text) throws Exception
	{
		File zip = new File(temp.getRoot(), zipName);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			out.putNextEntry(new ZipEntry(entry));
			out.write(text.getBytes());
		}
		return zip;
	}

	@Test
	public void unzipOfAZippedFolderGivesTheSameTree() throws Exception
	{
		// With nothing running, cancelling either kind of job answers "false".
		assertEquals("false", call("cancelZipping", false));
		assertEquals("false", call("cancelUnzipping", false));
		File source = temp.newFolder("source");
		// Random bytes from seed 1 give the same, hardly compressible 70000 bytes on every run.
		byte[] data = new byte[70000];
		new Random(1).nextBytes(data);
		Files.write(new File(source, "a.bin").toPath(), data);
		Files.write(new File(source, "b.txt").toPath(), "second".getBytes());
		new File(source, "sub").mkdir();
		Files.write(new File(source, "sub/c.txt").toPath(), "third".getBytes());
		String zip = new File(temp.getRoot(), "out.zip").getPath();
		File copy = new File(temp.getRoot(), "copy");

		// The zip has to complete before the unzip reads it, hence the wait between the two calls.
		call("zip", zip, source.getPath());
		host.waitFor("onCompleted");
		call("unzip", zip, copy.getPath());
		host.waitFor("onCompleted");

		for (String name : new String[] { "a.bin", "b.txt", "sub/c.txt" })
		{
			assertArrayEquals(Files.readAllBytes(new File(source, name).toPath()), Files.readAllBytes(new File(copy, name).toPath()));
		}
		// The copy's top level holds a.bin, b.txt and sub, three names, so the unzip added no
		// stray entries.
		assertEquals(3, copy.list().length);
		assertFalse(host.codes.contains("onError"));
		// Each of the two jobs sent one onStart, and each of them is still waiting to be taken.
		for (int i = 0; i < 2; i++) host.waitFor("onStart");
		while (!host.waitFor("onProgress").equals("100")) continue;

		// Once both jobs are done, cancelling answers "false" again.
		assertEquals("false", call("cancelZipping", false));
		assertEquals("false", call("cancelUnzipping", false));
	}

	@Test
	public void fileWithoutItsFolderEntryIsUnzipped() throws Exception
	{
		File zip = oneEntryZip("in.zip", "sub/deeper/d.txt", "inside");
		File target = new File(temp.getRoot(), "target");
		call("unzip", zip.getPath(), target.getPath());
		host.waitFor("onCompleted");
		assertEquals("inside", new String(Files.readAllBytes(new File(target, "sub/deeper/d.txt").toPath())));
		assertFalse(host.codes.contains("onError"));
	}

	@Test
	public void cancellingARunningZipRemovesItsFile() throws Exception
	{
		File source = temp.newFolder("source");
		// 20 << 20 is 20971520 random bytes, enough that the zip is still running when the cancel
		// call comes.
		byte[] data = new byte[20 << 20];
		new Random(3).nextBytes(data);
		Files.write(new File(source, "big.bin").toPath(), data);
		File zip = new File(temp.getRoot(), "out.zip");

		call("zip", zip.getPath(), source.getPath());
		// "true" means a running zip was stopped, and its partial out.zip is already gone when the
		// call returns, with no wait needed.
		assertEquals("true", call("cancelZipping", true));
		assertFalse(zip.exists());
		assertFalse(host.codes.contains("onCompleted"));
	}

	@Test
	public void zipOfAMissingFolderGivesAnError() throws Exception
	{
		// The source folder is never created.
		call("zip", new File(temp.getRoot(), "out.zip").getPath(), new File(temp.getRoot(), "missing").getPath());
		// The error level names the missing path.
		assertTrue(host.waitFor("onError").contains("missing"));
		assertFalse(new File(temp.getRoot(), "out.zip").exists());
	}

	@Test
	public void entryLeavingTheFolderGivesAnError() throws Exception
	{
		// The entry ../x would resolve to x in the temp root, one level above the target folder.
		File zip = oneEntryZip("evil.zip", "../x", "outside");
		call("unzip", zip.getPath(), new File(temp.getRoot(), "target").getPath());
		assertTrue(host.waitFor("onError").contains("outside of the target folder"));
		assertFalse(new File(temp.getRoot(), "x").exists());

		// AsyncTask runs one job at a time and sends each job's events in order, so an onCompleted
		// of the failed unzip would come before the progress of a zip started after it.
		File source = temp.newFolder("source");
		Files.write(new File(source, "a.txt").toPath(), "a".getBytes());
		call("zip", new File(temp.getRoot(), "out.zip").getPath(), source.getPath());
		while (!host.waitFor("onProgress").equals("100")) continue;
		host.waitFor("onCompleted");
		// indexOf finds the first onCompleted in the whole list, so one sent by the failed unzip
		// would sit before the zip's last onProgress and fail this check.
		assertEquals(host.codes.lastIndexOf("onProgress") + 1, host.codes.indexOf("onCompleted"));
	}
}
