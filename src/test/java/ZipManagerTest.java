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

	private String call(Object... args) throws Exception
	{
		return String.valueOf(host.call("zipManager", args));
	}

	@Test
	public void unzipOfAZippedFolderGivesTheSameTree() throws Exception
	{
		File source = temp.newFolder("source");
		byte[] data = new byte[70000];
		new Random(1).nextBytes(data);
		Files.write(new File(source, "a.bin").toPath(), data);
		Files.write(new File(source, "b.txt").toPath(), "second".getBytes());
		new File(source, "sub").mkdir();
		Files.write(new File(source, "sub/c.txt").toPath(), "third".getBytes());
		String zip = new File(temp.getRoot(), "out.zip").getPath();
		File copy = new File(temp.getRoot(), "copy");

		call("zip", zip, source.getPath());
		host.waitFor("onCompleted");
		call("unzip", zip, copy.getPath());
		host.waitFor("onCompleted");

		for (String name : new String[] { "a.bin", "b.txt", "sub/c.txt" })
		{
			assertArrayEquals(Files.readAllBytes(new File(source, name).toPath()), Files.readAllBytes(new File(copy, name).toPath()));
		}
		assertEquals(3, copy.list().length);
		assertFalse(host.codes.contains("onError"));
		for (int i = 0; i < 2; i++) host.waitFor("onStart");
		while (!host.waitFor("onProgress").equals("100")) continue;

		assertEquals("false", call("cancelZipping", false));
		assertEquals("false", call("cancelUnzipping", false));
	}

	@Test
	public void cancellingARunningZipRemovesItsFile() throws Exception
	{
		File source = temp.newFolder("source");
		byte[] data = new byte[20 << 20];
		new Random(3).nextBytes(data);
		Files.write(new File(source, "big.bin").toPath(), data);
		File zip = new File(temp.getRoot(), "out.zip");

		call("zip", zip.getPath(), source.getPath());
		assertEquals("true", call("cancelZipping", true));
		assertFalse(zip.exists());
		assertFalse(host.codes.contains("onCompleted"));
	}

	@Test
	public void zipOfAMissingFolderGivesAnError() throws Exception
	{
		call("zip", new File(temp.getRoot(), "out.zip").getPath(), new File(temp.getRoot(), "missing").getPath());
		assertTrue(host.waitFor("onError").contains("missing"));
		assertFalse(new File(temp.getRoot(), "out.zip").exists());
	}

	@Test
	public void entryLeavingTheFolderGivesAnError() throws Exception
	{
		File zip = new File(temp.getRoot(), "evil.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			out.putNextEntry(new ZipEntry("../x"));
			out.write("outside".getBytes());
		}

		call("unzip", zip.getPath(), new File(temp.getRoot(), "target").getPath());
		assertTrue(host.waitFor("onError").contains("outside of the target folder"));
		assertFalse(new File(temp.getRoot(), "x").exists());
	}
}
