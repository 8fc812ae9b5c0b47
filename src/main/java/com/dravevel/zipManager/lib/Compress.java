package com.dravevel.zipManager.lib;

public class Compress extends Archiver
{
	/**
	 * Writes every file under folder into zipFile; cancel(true) removes the unfinished zipFile.
	 */
	public void zip(String zipFile, String folder) 
	{
		// ZipTask reads params[0] as the zip file and params[1] as the folder.
		start("zip", zipFile, folder, zipFile);
	}
	
	@Override
	protected ArchiveTask newTask()
	{
		return new ZipTask(this);
	}
}
