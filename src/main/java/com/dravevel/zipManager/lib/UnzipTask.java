/*
 * Extracts a zip archive in the background. params[0] is the archive path and params[1] the target
 * folder, which callers end with a slash. ZipFile counts the entries first, then ZipInputStream
 * streams them one by one, creating folders and writing files. Before each entry it publishes the
 * percentage of entries done, and once more at the end. Cancellation is checked before each entry
 * and before each buffer is written. Each entry's path must resolve inside the target folder, or
 * the task fails with an error.
 */
package com.dravevel.zipManager.lib;

import android.util.Log;

import com.dravevel.zipManager.AirCommand;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

class UnzipTask extends ArchiveTask 
{
	private int _totalFiles;
	/**
	 * Counts folders as well as files, as ZipFile.size does, so after a full run it equals
	 * _totalFiles.
	 */
	private int _extractedFiles;
	
	public UnzipTask(Decompress caller)
	{
		super(caller);
		_extractedFiles = 0;
	}

	@Override
	protected String doInBackground(String... params) 
	{
		if(AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "status: "+0+" - "+params[1]);
		this.createDir(params[1], "");
		
		ZipInputStream zipInputStream = null;
		BufferedOutputStream bufferOutputStream = null;
		try
		{
			if(AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "status: "+1+" - "+params[0]);
			FileInputStream fileInputStream = new FileInputStream(params[0]);
			if(AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "status: "+2+" - ");
			zipInputStream = new ZipInputStream(fileInputStream);
			
			if(AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "status: "+3+" - "+params[0]);
			// opened only to count the entries for the progress report
			ZipFile zip = new ZipFile(params[0]);
			if(AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "status: "+4+" - ");
			// For an empty archive this is 0, and 0/0 in float is NaN, which casts to int 0, so
			// progress reads 0 instead of 100.
			_totalFiles = zip.size();
			zip.close();
			if(AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "status: "+5+" - "+_totalFiles);
			
			ZipEntry zipEntry;
			
			int count = 0;
			while((zipEntry = zipInputStream.getNextEntry()) != null) 
			{
				if(AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "while: "+count+" -----1 "+zipEntry);
				
				if(isCancelled()) 
				{
					zipInputStream.close();
					return null;
				}
				
				// Sent before the entry is handled, so with 3 of 12 entries done this gives 25,
				// and the loop never reports 100.
				publishProgress((int)(((float)_extractedFiles/(float)_totalFiles)*100));
				
				if(AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "while: "+count+" -----2 "+zipEntry.isDirectory());
				
				if (zipEntry.isDirectory()) 
				{
					// Called only for its path check; the returned File is dropped.
					this.entryFile(params[1], zipEntry.getName());
					this.createDir(params[1], zipEntry.getName());
					_extractedFiles++;
					if(AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "while: "+count+" -----3 "+_extractedFiles);
				}
				else
				{
					if(AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "while: "+count+" -----4 "+zipEntry.getName());
					if(AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "while: "+count+" -----5 "+params[1]);
					// A file entry can come before its folder's entry, or have none, so its folder is
					// made here.
					File file = this.entryFile(params[1], zipEntry.getName());
					file.getParentFile().mkdirs();
					FileOutputStream outputFile = new FileOutputStream(file);
					bufferOutputStream = new BufferedOutputStream(outputFile);
					
					byte[] buffer = new byte[BUFFER];
					
					int size = 0;
					if(AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "while: "+count+" -----6 ");
					while ((size = zipInputStream.read(buffer)) != -1) 
					{
						// A cancelled file is closed and left half written on disk.
						if(isCancelled()) 
						{
							zipInputStream.closeEntry();
							bufferOutputStream.flush();
							bufferOutputStream.close();
							outputFile.close();
							
							zipInputStream.close();
							return null;
						}
						
						bufferOutputStream.write(buffer, 0, size);
					}
					if(AirCommand.DEBUGGING) Log.i(AirCommand.TAG, "while: "+count+" -----7 ");

					zipInputStream.closeEntry();
					bufferOutputStream.flush();
					bufferOutputStream.close();
					outputFile.close();
					_extractedFiles++;
				}
				
				count++;
			}
			
			zipInputStream.close();
			
			// This is the only place progress can reach 100, for example 12 of 12 entries giving
			// 100.
			publishProgress((int)(((float)_extractedFiles/(float)_totalFiles)*100));
			
		}
		catch(Exception e)
		{
			// Called from the background thread, unlike the other callbacks; the message returned
			// tells onPostExecute that the unzip failed, so no onComplete follows the error.
			_caller._events.onError(e+"");
			return e+"";
		}
		finally
		{
			// Closes what an exception left open; closing a closed stream again does nothing.
			try
			{
				if(zipInputStream != null) zipInputStream.close();
				if(bufferOutputStream != null) bufferOutputStream.close();
			} catch(IOException e){}
		}
		
		// Success and cancellation both return null; only the error path returns text.
		return null;
	}

	/**
	 * Canonical paths resolve ".." and links. An entry "../x" under "/data/out/" becomes
	 * "/data/x", which fails the check, so the IOException ends the unzip through the error path.
	 * Adding the separator to the prefix stops "/data/output" from passing as inside "/data/out".
	 */
	private File entryFile(String location, String name) throws IOException
	{
		String basePath = new File(location).getCanonicalPath();
		File file = new File(location + name);
		String path = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		
		if(!path.equals(basePath) && !path.startsWith(prefix))
		{
			throw new IOException("zip entry is outside of the target folder: " + name);
		}
		
		return file;
	}
	
	/**
	 * The mkdirs result is ignored, so a folder that cannot be made only shows up later, when a
	 * file write fails.
	 */
	private void createDir(String location, String dir) 
	{
		File file = new File(location + dir);
		
		if(!file.isDirectory()) 
		{
			file.mkdirs();
		}
	}
}
