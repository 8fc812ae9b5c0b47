package com.dravevel.downloadManager.core;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravevel.downloadManager.Utils.QueueObserver;
import com.dravevel.downloadManager.report.ReportStructure;
import com.dravevel.downloadManager.report.exceptions.QueueDownloadInProgressException;
import com.dravevel.downloadManager.report.exceptions.QueueDownloadNotStartedException;
import com.dravevel.downloadManager.report.listener.DownloadManagerListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Downloads tasks over HTTP, each in up to maxChunks parts at once where the server takes range
 * requests, and keeps the tasks in SQLite, so that a later manager on the same app sees them.
 * Task states: 0 added, 1 downloading, 2 paused, 3 download finished (parts being joined),
 * 4 completed.
 */
public class DownloadManagerPro
{
	/**
	 * These values are stored in the state column and handed out in reports as they are, matching
	 * ReportStructure's states.
	 */
	private static final int ADDED = 0;
	private static final int DOWNLOADING = 1;
	private static final int PAUSED = 2;
	private static final int FINISHED = 3;
	private static final int COMPLETED = 4;
	
	private final TaskDatabase tasks;
	/**
	 * Holds only running downloads, by task id. Whichever of pause, failure, finish or delete ends
	 * a download removes its entry, and while the entry is there a second start is refused.
	 */
	private final Map<Integer, Download> downloads = new ConcurrentHashMap<Integer, Download>();
	/**
	 * Not null only while a queue run is going. Setting it to null stops the run, since
	 * Queue.wakeUp checks it on every step.
	 */
	private volatile Queue queue;
	
	private String folder;
	private int maxChunks;
	private DownloadManagerListener listener;
	
	public DownloadManagerPro(Context context)
	{
		tasks = new TaskDatabase(context);
	}
	
	public void init(String folder, int maxChunks, DownloadManagerListener listener)
	{
		new File(folder).mkdirs();
		this.folder = folder;
		this.maxChunks = maxChunks;
		this.listener = listener;
	}
	
	/**
	 * Returns the new task's id, or -1 when overwrite is false and the folder already holds a file
	 * of that name.
	 */
	public int addTask(String saveName, String url, boolean overwrite, boolean priority)
	{
		// With overwrite true this check is skipped, and the old file is replaced when the parts
		// are joined.
		if (!overwrite && new File(folder, saveName).exists()) return -1;
		
		ContentValues values = new ContentValues();
		values.put("name", saveName);
		values.put("url", url);
		values.put("folder", folder);
		values.put("state", ADDED);
		values.put("priority", priority);
		// insert returns -1 when the row can't be written, so -1 also comes back then.
		// AUTOINCREMENT keeps the ids of deleted tasks from being reused.
		return (int) tasks.getWritableDatabase().insert("tasks", null, values);
	}
	
	/**
	 * Throws when the task's URL can't be opened; else the download goes on in the background from
	 * where it stopped. Returns whether a download was started.
	 */
	public boolean startDownload(int id) throws IOException
	{
		final Task task = get(id);
		// This is a quick check; the putIfAbsent below settles two starts that both get past it.
		if (task == null || task.state == COMPLETED || downloads.containsKey(id)) return false;
		
		// The first request asks for a range, to learn the size and whether the server takes ranges.
		// It runs off the calling thread, which may be the main one.
		FutureTask<Void> probe = new FutureTask<Void>(new Callable<Void>()
		{
			@Override
			public Void call() throws IOException
			{
				HttpURLConnection connection = open(task.url, 0, -1);
				// Only the first start sets the layout. Later starts keep the stored size and
				// parts, so the part files already written still line up. The probe runs every
				// time, so an unreachable URL throws on each start.
				if (task.parts == 0)
				{
					String length = connection.getHeaderField("Content-Length");
					task.size = length == null ? -1 : Long.parseLong(length);
					// For "bytes=0-" a 206 reply carries the whole size in Content-Length. Without
					// a size the file is not split.
					task.resumable = connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL && task.size > 0;
					// A task never has more parts than bytes, so each part holds at least one
					// byte: 2 bytes with maxChunks 3 gives 2 parts.
					task.parts = task.resumable ? (int) Math.max(1, Math.min(maxChunks, task.size)) : 1;
				}
				connection.disconnect();
				return null;
			}
		});
		new Thread(probe).start();
		try {
			// Blocks until the probe ends, and rethrows its IOException unchanged.
			probe.get();
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		} catch (ExecutionException e) {
			throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
		}
		
		Download download = new Download(task);
		if (downloads.putIfAbsent(id, download) != null) return false;
		
		// The state is saved before the thread starts, so a status read during the download shows
		// 1.
		task.state = DOWNLOADING;
		save(task);
		listener.OnDownloadStarted(id);
		download.start();
		return true;
	}
	
	/**
	 * Stops the task's parts, keeping what they wrote.
	 */
	public void pauseDownload(int id)
	{
		Download download = downloads.get(id);
		// Nothing happens when the task isn't running or has moved on to joining its parts. By the
		// time halt returns true, it has waited for the download thread.
		if (download == null || !download.halt()) return;
		
		downloads.remove(id);
		download.task.state = PAUSED;
		save(download.task);
		listener.OnDownloadPaused(id);
		ended(id);
	}
	
	/**
	 * Downloads every task not yet completed, at most downloadTaskPerTime at once; with priority not
	 * 0, tasks added with priority go first.
	 */
	public synchronized void startQueueDownload(Activity activity, int downloadTaskPerTime, int priority) throws QueueDownloadInProgressException
	{
		if (queue != null) throw new QueueDownloadInProgressException();
		
		List<Integer> waiting = new ArrayList<Integer>();
		// Tasks in states 0 to 3 are all taken, so paused and unjoined tasks go on too. Ties in
		// priority keep id order.
		for (Task task : list("state != ?", new String[] { String.valueOf(COMPLETED) }, priority != 0 ? "priority DESC, id" : "id")) waiting.add(task.id);
		
		Queue started = new Queue(waiting);
		queue = started;
		// The field is set first, because wakeUp stops as soon as queue no longer points at this
		// run.
		started.wakeUp(downloadTaskPerTime);
	}
	
	public void pauseQueueDownload()
	{
		// The field is read once into a local, because another thread may clear it in the
		// meantime.
		Queue stopped = queue;
		if (stopped == null) throw new QueueDownloadNotStartedException();
		
		// Cleared before the pauses, so their ended calls start nothing new.
		queue = null;
		for (Integer id : stopped.active()) pauseDownload(id);
	}
	
	public ReportStructure singleDownloadStatus(int id)
	{
		Task task = get(id);
		return task == null ? null : task.report();
	}
	
	public List<ReportStructure> downloadTasksInSameState(int state)
	{
		return reports(list("state = ?", new String[] { String.valueOf(state) }, "id"));
	}
	
	/**
	 * The completed tasks that notifiedTaskChecked has not yet marked as seen.
	 */
	public List<ReportStructure> lastCompletedDownloads()
	{
		return reports(list("state = ? AND notified = 0", new String[] { String.valueOf(COMPLETED) }, "id"));
	}
	
	public boolean notifiedTaskChecked()
	{
		ContentValues values = new ContentValues();
		values.put("notified", true);
		// Returns whether any row was marked.
		return tasks.getWritableDatabase().update("tasks", values, "state = ? AND notified = 0", new String[] { String.valueOf(COMPLETED) }) > 0;
	}
	
	public boolean delete(int id, boolean deleteTaskFile)
	{
		Task task = get(id);
		if (task == null) return false;
		
		Download download = downloads.remove(id);
		if (download != null)
		{
			download.halt();
			ended(id);
		}
		
		// Every part's file is removed, whether or not it exists.
		for (int i = 0; i < task.parts; i++) task.part(i).delete();
		if (deleteTaskFile) task.file().delete();
		tasks.getWritableDatabase().delete("tasks", "id = ?", new String[] { String.valueOf(id) });
		return true;
	}
	
	/**
	 * Pauses the running downloads and closes the storage; a later init makes the manager usable
	 * again.
	 */
	public void dispose()
	{
		queue = null;
		// Loops over a copy, because pauseDownload removes entries from the map during the loop.
		for (Integer id : new ArrayList<Integer>(downloads.keySet())) pauseDownload(id);
		tasks.close();
	}
	
	/**
	 * Tells the queue, if the download was one of its own, that it has a free place.
	 */
	private void ended(int id)
	{
		Queue current = queue;
		// release is true only for an id this queue started, so a download started directly frees
		// no place.
		if (current != null && current.release(id)) current.wakeUp(1);
	}
	
	/**
	 * Opens url, from byte from to byte to (-1 for the end) when from is not -1.
	 */
	private static HttpURLConnection open(String url, long from, long to) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Allows thirty seconds to connect and thirty seconds for each read wait.
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
		// Sends "bytes=100-199", or "bytes=100-" to read to the end.
		if (from >= 0) connection.setRequestProperty("Range", "bytes=" + from + "-" + (to >= 0 ? to : ""));
		// getResponseCode sends the request, so a failure to connect surfaces here as an
		// IOException.
		if (connection.getResponseCode() >= 400) throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
		return connection;
	}
	
	private void save(Task task)
	{
		ContentValues values = new ContentValues();
		values.put("state", task.state);
		values.put("size", task.size);
		values.put("parts", task.parts);
		values.put("resumable", task.resumable);
		tasks.getWritableDatabase().update("tasks", values, "id = ?", new String[] { String.valueOf(task.id) });
	}
	
	private Task get(int id)
	{
		List<Task> found = list("id = ?", new String[] { String.valueOf(id) }, null);
		return found.isEmpty() ? null : found.get(0);
	}
	
	private List<Task> list(String selection, String[] selectionArgs, String orderBy)
	{
		// Gives an empty list when no row matches.
		Cursor cursor = tasks.getReadableDatabase().query("tasks", null, selection, selectionArgs, null, null, orderBy);
		List<Task> found = new ArrayList<Task>();
		while (cursor.moveToNext()) found.add(new Task(cursor));
		cursor.close();
		return found;
	}
	
	private static List<ReportStructure> reports(List<Task> found)
	{
		List<ReportStructure> reports = new ArrayList<ReportStructure>();
		for (Task task : found) reports.add(task.report());
		return reports;
	}
	
	/**
	 * One stored task. Part i covers bytes begin(i) to end(i) of the file and is written to its own
	 * temporary file beside it.
	 */
	private static class Task
	{
		final int id;
		final String name;
		final String url;
		final String folder;
		final boolean priority;
		int state;
		long size;
		int parts;
		boolean resumable;
		
		Task(Cursor cursor)
		{
			id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
			name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
			folder = cursor.getString(cursor.getColumnIndexOrThrow("folder"));
			priority = cursor.getInt(cursor.getColumnIndexOrThrow("priority")) != 0;
			state = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
			size = cursor.getLong(cursor.getColumnIndexOrThrow("size"));
			parts = cursor.getInt(cursor.getColumnIndexOrThrow("parts"));
			resumable = cursor.getInt(cursor.getColumnIndexOrThrow("resumable")) != 0;
		}
		
		File file()
		{
			return new File(folder, name);
		}
		
		File part(int i)
		{
			// For example ".7_0.part" for part 0 of task 7; the id keeps the parts of different
			// tasks in one folder apart.
			return new File(folder, "." + id + "_" + i + ".part");
		}
		
		long begin(int i)
		{
			// With size 100000 and 3 parts, the parts begin at 0, 33333 and 66666.
			return size / parts * i;
		}
		
		long end(int i)
		{
			// The last part takes the remainder: with size 100000 in 3 parts it covers 66666 to
			// 99999.
			return i == parts - 1 ? size - 1 : begin(i + 1) - 1;
		}
		
		long downloaded()
		{
			long downloaded = 0;
			// A missing part file counts as 0 bytes, since File.length returns 0 for it.
			for (int i = 0; i < parts; i++) downloaded += part(i).length();
			return downloaded;
		}
		
		ReportStructure report()
		{
			// Once the task is completed the part files are gone, so the stored size stands for
			// what was downloaded.
			return new ReportStructure(id, name, url, state, size, state == COMPLETED ? size : downloaded(), file().getAbsolutePath(), priority);
		}
	}
	
	/**
	 * Runs a task's parts at once, then joins them into the task's file.
	 */
	private class Download extends Thread
	{
		final Task task;
		private final List<Part> parts = new ArrayList<Part>();
		/**
		 * Shared by all parts, and starts from what the part files already hold.
		 */
		private final AtomicLong downloaded = new AtomicLong();
		/**
		 * Starts at -1 so the first progress call always reports.
		 */
		private int percent = -1;
		private volatile boolean stopped;
		private volatile boolean failed;
		/**
		 * Guarded by this object's lock, together with stopped, so that halt and the end of run
		 * agree on which of them finishes the task.
		 */
		private boolean finishing;
		
		Download(Task task)
		{
			this.task = task;
			for (int i = 0; i < task.parts; i++) parts.add(new Part(i));
		}
		
		@Override
		public void run()
		{
			// without ranges a download starts again from the first byte
			if (!task.resumable) task.part(0).delete();
			downloaded.set(task.downloaded());
			for (Part part : parts) part.start();
			// Each part ends on its own, when it completes, fails or is stopped.
			for (Part part : parts) joinQuietly(part);
			
			synchronized (this)
			{
				// halt got in first, so pauseDownload saves the state and sends the events.
				if (stopped) return;
				finishing = true;
			}
			
			// The entry is removed before the listener hears, so a startDownload made from a
			// callback is not refused.
			downloads.remove(task.id);
			if (failed)
			{
				task.state = PAUSED;
				save(task);
				listener.connectionLost(task.id);
				ended(task.id);
				return;
			}
			
			// Saved before joining, so a join cut short leaves state 3 with the parts still on
			// disk.
			task.state = FINISHED;
			save(task);
			listener.OnDownloadFinished(task.id);
			listener.OnDownloadRebuildStart(task.id);
			
			try {
				rebuild();
				task.state = COMPLETED;
				// The joined file's length also fills in a size the probe couldn't learn.
				task.size = task.file().length();
				save(task);
				listener.OnDownloadRebuildFinished(task.id);
				listener.OnDownloadCompleted(task.id);
			} catch (IOException e) {
				// the parts stay, so a later startDownload joins them again
				e.printStackTrace();
			}
			// Reached both after completion and after a failed join, so a queue place is freed
			// either way.
			ended(task.id);
		}
		
		private void rebuild() throws IOException
		{
			OutputStream out = new FileOutputStream(task.file());
			try {
				byte[] buffer = new byte[8192];
				// Parts are appended in index order, which is byte order because begin grows with
				// i.
				for (int i = 0; i < task.parts; i++)
				{
					InputStream in = new FileInputStream(task.part(i));
					int size;
					while ((size = in.read(buffer)) != -1) out.write(buffer, 0, size);
					in.close();
				}
			} finally {
				out.close();
			}
			// The parts are deleted only after the file has been written and closed; an exception
			// above leaves them in place.
			for (int i = 0; i < task.parts; i++) task.part(i).delete();
		}
		
		/**
		 * Stops the parts and waits for them; false when they are all in and the file is being
		 * joined.
		 */
		boolean halt()
		{
			synchronized (this)
			{
				if (finishing) return false;
				stopped = true;
			}
			// Disconnecting breaks reads that would otherwise wait up to the 30-second timeout
			// before they see stopped.
			for (Part part : parts)
			{
				HttpURLConnection connection = part.connection;
				if (connection != null) connection.disconnect();
			}
			// Waits for run to return, which it does right after the parts end because stopped is
			// set.
			joinQuietly(this);
			return true;
		}
		
		private synchronized void progress(int bytes)
		{
			long now = downloaded.addAndGet(bytes);
			// For example, 33333 of 100000 bytes gives 33. An unknown size always gives 0, which
			// is reported only once.
			int newPercent = task.size > 0 ? (int) (now * 100 / task.size) : 0;
			// Only a change of a whole percent reaches the listener, so there are at most 101
			// events.
			if (newPercent == percent) return;
			
			percent = newPercent;
			listener.onDownloadProcess(task.id, percent, now);
		}
		
		private class Part extends Thread
		{
			private final int index;
			volatile HttpURLConnection connection;
			
			Part(int index)
			{
				this.index = index;
			}
			
			@Override
			public void run()
			{
				File file = task.part(index);
				// Bytes already in the part file are skipped: a part beginning at 33333 with 1000
				// bytes written asks from 34333.
				long from = task.begin(index) + file.length();
				long to = task.end(index);
				// This part is already complete.
				if (task.resumable && from > to) return;
				
				try {
					// Without ranges no Range header is sent, and part 0 takes the whole body.
					connection = open(task.url, task.resumable ? from : -1, to);
					InputStream in = connection.getInputStream();
					// Opened for appending, so a past run's bytes are kept.
					OutputStream out = new FileOutputStream(file, true);
					try {
						byte[] buffer = new byte[8192];
						int size;
						while (!stopped && (size = in.read(buffer)) != -1)
						{
							out.write(buffer, 0, size);
							progress(size);
						}
					} finally {
						out.close();
						in.close();
					}
					// A read that ends early counts as a failure: part 1 of 100000 bytes in 3
					// parts must hold 66665 - 33333 + 1 = 33333 bytes. Without a known size this
					// can't be checked.
					if (!stopped && task.size > 0 && file.length() != to - task.begin(index) + 1) throw new IOException("connection lost");
				} catch (IOException e) {
					// An exception after a stop comes from halt's disconnect and is not counted as
					// a failure.
					if (!stopped) failed = true;
				} finally {
					if (connection != null) connection.disconnect();
				}
			}
		}
	}
	
	private static void joinQuietly(Thread thread)
	{
		try {
			thread.join();
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching InterruptedException cleared.
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Starts the waiting tasks as places come free.
	 */
	private class Queue implements QueueObserver
	{
		private final List<Integer> waiting;
		/**
		 * Synchronized, because ended reads it from download threads while wakeUp changes it.
		 */
		private final Set<Integer> active = Collections.synchronizedSet(new HashSet<Integer>());
		
		Queue(List<Integer> waiting)
		{
			this.waiting = waiting;
		}
		
		@Override
		public synchronized void wakeUp(final int capacity)
		{
			int started = 0;
			// capacity is how many downloads to start now. Ids that don't start, because they are
			// completed, gone or already running, use up no place.
			while (queue == this && started < capacity && !waiting.isEmpty())
			{
				int id = waiting.remove(0);
				// added first, as the download may end before startDownload returns
				active.add(id);
				try {
					if (startDownload(id)) started++;
					else active.remove(id);
				} catch (IOException e) {
					active.remove(id);
					e.printStackTrace();
				}
			}
			// With nothing waiting or running the run ends, so a new startQueueDownload is
			// allowed.
			if (queue == this && waiting.isEmpty() && active.isEmpty()) queue = null;
		}
		
		boolean release(int id)
		{
			return active.remove(id);
		}
		
		List<Integer> active()
		{
			// A synchronizedSet must be locked by hand while it is copied.
			synchronized (active)
			{
				return new ArrayList<Integer>(active);
			}
		}
	}
	
	private static class TaskDatabase extends SQLiteOpenHelper
	{
		TaskDatabase(Context context)
		{
			super(context, "downloadManagerPro.db", null, 1);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// size -1 and parts 0 mark a task that has not been probed yet; startDownload lays out
			// the parts only while parts is 0.
			db.execSQL("CREATE TABLE tasks (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, url TEXT, folder TEXT, state INTEGER, "
					+ "size INTEGER DEFAULT -1, parts INTEGER DEFAULT 0, resumable INTEGER DEFAULT 0, priority INTEGER, notified INTEGER DEFAULT 0)");
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	}
}
