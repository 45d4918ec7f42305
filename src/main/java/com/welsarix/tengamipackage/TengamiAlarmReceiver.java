/*
 * Handles an alarm broadcast by asking the expansion downloader library to start
 * TengamiDownloaderService if a download is still required.
 */
package com.welsarix.tengamipackage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * テンガミゲーム用のアラームレシーバ
 */
public class TengamiAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, TengamiDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            // A package lookup failure is only logged, so the broadcast finishes without starting
            // a download.
            e.printStackTrace();
        }

    }
}
