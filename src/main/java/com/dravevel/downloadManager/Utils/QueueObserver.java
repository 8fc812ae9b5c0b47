/*
 * Callback interface whose wakeUp receives an int capacity value.
 */
package com.dravevel.downloadManager.Utils;

public interface QueueObserver
{
	public void wakeUp(final int capacity);
}
