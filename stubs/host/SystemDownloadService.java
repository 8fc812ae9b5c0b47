// Stand-in for the phone's system download service: a Robolectric shadow of android.app.DownloadManager,
// named in robolectric.properties, that fetches each request's URL for real into its destination and
// then tells the app with DOWNLOAD_COMPLETE, as the phone does.
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class SystemDownloadService
{
	private static final AtomicLong lastId = new AtomicLong();
	private static final Map<Long, Job> jobs = new ConcurrentHashMap<>();

	private static class Job
	{
		final String uri;
		final File file;
		/**
		 * Each job starts out as running here, while Android first reports a new request as
		 * pending.
		 */
		volatile int status = DownloadManager.STATUS_RUNNING;

		Job(String uri, File file)
		{
			this.uri = uri;
			this.file = file;
		}
	}

	@Implementation
	protected long enqueue(DownloadManager.Request request)
	{
		ShadowDownloadManager.ShadowRequest shadowRequest = Shadow.extract(request);
		long id = lastId.incrementAndGet();
		Job job = new Job(shadowRequest.getUri().toString(), new File(shadowRequest.getDestination().getPath()));
		jobs.put(id, job);
		new Thread(() -> fetch(id, job)).start();
		return id;
	}

	private static void fetch(long id, Job job)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(job.uri).openConnection();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(job.file))
			{
				in.transferTo(out);
			}
			job.status = DownloadManager.STATUS_SUCCESSFUL;
		}
		catch (Exception e)
		{
			job.status = DownloadManager.STATUS_FAILED;
		}
		if (jobs.get(id) != job)
		{
			job.file.delete();
			return;
		}
		new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)));
	}

	@Implementation
	protected Cursor query(DownloadManager.Query query)
	{
		ShadowDownloadManager.ShadowQuery shadowQuery = Shadow.extract(query);
		MatrixCursor cursor = new MatrixCursor(new String[] { DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
				DownloadManager.COLUMN_URI, "local_filename", DownloadManager.COLUMN_LOCAL_URI });
		// Only the ids set on the query are looked up, and any status filter is left out, whereas
		// Android also applies setFilterByStatus.
		for (long id : shadowQuery.getIds())
		{
			Job job = jobs.get(id);
			if (job != null) cursor.addRow(new Object[] { id, job.status, job.uri, job.file.getPath(), Uri.fromFile(job.file).toString() });
		}
		return cursor;
	}

	/**
	 * Forgets the downloads, deleting each file that is still where it was downloaded.
	 */
	@Implementation
	protected int remove(long... ids)
	{
		int removed = 0;
		for (long id : ids)
		{
			Job job = jobs.remove(id);
			if (job == null) continue;
			job.file.delete();
			removed++;
		}
		return removed;
	}
}
