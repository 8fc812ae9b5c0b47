/*
 * Holds string constants naming a download length, a token and a percentage value.
 */
package com.dravevel.downloadManager.appConstants;

public class AppConstants
{
	public static final String DOWNLOAD_LENGTH                      = "downloadLength";
	public static final String TOKEN                                = "token";
	public static final String PERCENT                              = "PERCENT";
}
