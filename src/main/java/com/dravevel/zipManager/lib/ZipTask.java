package com.dravevel.zipManager.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class ZipTask extends ArchiveTask 
{
	public ZipTask(Compress caller)
	{
		super(caller);
	}

	/**
	 * params[0] is the zip file, params[1] the folder; each entry is named by its path relative to
	 * the folder, and a folder's entry comes before the entries inside it, as UnzipTask needs.
	 */
	@Override
	protected String doInBackground(String... params) 
	{
		File folder = new File(params[1]);
		// The entries are listed before the zip is opened, so a missing folder fails before any
		// zip file is created.
		List<File> entries = new ArrayList<File>();
		
		try
		{
			listEntries(folder, entries);
			
			try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(params[0])))
			{
				// A cancel stops the job between reads, and the try-with-resources still closes
				// the partial zip.
				for (int i = 0; i < entries.size() && !isCancelled(); i++)
				{
					File file = entries.get(i);
					// With folder "/a/b", the file "/a/b/c/d.txt" becomes "c/d.txt"; the +1 drops
					// the separator.
					String name = file.getPath().substring(folder.getPath().length() + 1);
					// A trailing slash marks the entry as a folder.
					zipOutputStream.putNextEntry(new ZipEntry(file.isDirectory() ? name + "/" : name));
					
					if (file.isFile()) try (FileInputStream inputFile = new FileInputStream(file))
					{
						byte[] buffer = new byte[BUFFER];
						int size = 0;
						while (!isCancelled() && (size = inputFile.read(buffer)) != -1) 
						{
							zipOutputStream.write(buffer, 0, size);
						}
					}
					
					zipOutputStream.closeEntry();
					// With 3 entries this reports 33, 66 and 100.
					publishProgress((int)(((float)(i + 1)/(float)entries.size())*100));
				}
			}
		}
		catch(Exception e)
		{
			// As in UnzipTask, the message returned keeps onComplete from following the error.
			_caller._events.onError(e+"");
			return e+"";
		}
		
		return null;
	}
	
	private void listEntries(File folder, List<File> entries) throws IOException
	{
		File[] children = folder.listFiles();
		// listFiles returns null for a path that is not a folder or cannot be read.
		if (children == null) throw new FileNotFoundException(folder + " is not a folder");
		
		for (File child : children)
		{
			entries.add(child);
			if (child.isDirectory()) listEntries(child, entries);
		}
	}
}
