/*
 * Starts an unzip as the "unzip" task, passing the archive and the target folder twice, and
 * supplies UnzipTask.
 */
package com.dravevel.zipManager.lib;

public class Decompress extends Archiver
{
	public void unzip(String zip, String location) 
	{
		start("unzip", zip, location, location);
	}
	
	@Override
	protected ArchiveTask newTask()
	{
		return new UnzipTask(this);
	}
}
