// Stand-in for the APK expansion downloader library: one progress report of a download.
package com.google.android.vending.expansion.downloader;

/**
 * Not Parcelable here, unlike the library's.
 */
public class DownloadProgressInfo
{
	public long mOverallTotal;
	public long mOverallProgress;
	public long mTimeRemaining; // milliseconds
	public float mCurrentSpeed; // bytes per millisecond

	public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed)
	{
		mOverallTotal = overallTotal;
		mOverallProgress = overallProgress;
		mTimeRemaining = timeRemaining;
		mCurrentSpeed = currentSpeed;
	}
}
