/*
 * Runs an HTTP server on a port the system picks, with a cached thread pool so each request is
 * served on its own thread while a test flips the public fields. A test registers bytes under a
 * path with serve and gets back the URL. Unknown paths get 404 with no body, and only requests for
 * served files land in ranges.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves files on 127.0.0.1 in 4 KiB slices, honouring Range requests when ranges is set; slow
 * waits between slices, and cut ends each body after its first slice.
 */
public class TestServer implements AutoCloseable
{
	/**
	 * Only one open or closed range matches, as bytes=100-199 or bytes=100-; a suffix such as
	 * bytes=-500 or a list of ranges does not match and gets the whole file with 200.
	 */
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	public final Map<String, byte[]> files = new HashMap<>();
	/** The Range header of every request for a served file, null where it had none. */
	public final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
	public volatile boolean acceptRanges = true;
	public volatile int slowMillis;
	public volatile boolean cut;
	private final HttpServer server;

	public TestServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			byte[] data = files.get(exchange.getRequestURI().getPath());
			if (data == null)
			{
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			String range = exchange.getRequestHeaders().getFirst("Range");
			ranges.add(range);
			int from = 0, to = data.length - 1;
			Matcher matcher = RANGE.matcher(range == null ? "" : range);
			// With acceptRanges off the header is still recorded, but the full body goes out with
			// 200, as from a server without range support.
			boolean partial = acceptRanges && matcher.matches();
			if (partial)
			{
				from = Integer.parseInt(matcher.group(1));
				if (!matcher.group(2).isEmpty()) to = Integer.parseInt(matcher.group(2));
				exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
			}
			// Example: bytes=4096- on a 10000-byte file gives from 4096 and to 9999, a length of
			// 5904 and Content-Range bytes 4096-9999/10000.
			exchange.sendResponseHeaders(partial ? 206 : 200, to - from + 1);
			try (OutputStream out = exchange.getResponseBody())
			{
				for (int i = from; i <= to; i += 4096)
				{
					// Math.min trims the last slice: for 4096 to 9999 the slices are 4096 and 1808
					// bytes.
					out.write(data, i, Math.min(4096, to + 1 - i));
					out.flush();
					// With cut the body stops after one slice, short of the length announced in
					// the headers.
					if (cut) break;
					if (slowMillis > 0) Thread.sleep(slowMillis);
				}
			}
			catch (IOException | InterruptedException e)
			{
				// the client went away
			}
			exchange.close();
		});
		server.start();
	}

	public String serve(String path, byte[] data)
	{
		files.put(path, data);
		// The port was 0 at creation, so the port the system chose is read back here.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close()
	{
		// A delay of 0 stops the server without waiting for exchanges still running.
		server.stop(0);
	}
}
