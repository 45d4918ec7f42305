package com.welsarix.tengamipackage;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Downloads the game's expansion file; started by TengamiActivity and TengamiAlarmReceiver.
 */
public class TengamiDownloaderService extends DownloaderService
{
}
