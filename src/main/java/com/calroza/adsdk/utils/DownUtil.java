/*
 * Service that downloads one advertised APK per start command and shows its progress in a
 * notification. The ADModel arrives as the "AL" extra. A worker thread runs NetUtils.downloadFile,
 * which sends percentages to a main-thread Handler that updates both the model and the
 * notification. When the download ends, the result is handled on the main thread. Listeners get
 * type 1, and type 2 too if an installer intent exists, and then the service stops that start id.
 */
package com.calroza.adsdk.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.calroza.adsdk.listener.DownLoadInterface;
import com.calroza.adsdk.model.ADModel;
import com.calroza.adsdk.model.DownloadTask;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 下载广告应用：通知栏显示进度，完成后上报（type 1），打开安装界面并上报（type 2）
 */
public class DownUtil extends Service {
    /**
     * Notification channel id; on Android O and later the channel is created before the first
     * notification is posted.
     */
    private static final String CHANNEL_ID = "calroza_download";

    //下载完成的任务，键为广告的 cu，安装完成后由 AppReceiver 移除
    public static Map<String, DownloadTask> map_downloadsuccess = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service works only through start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A missing intent or extra stops just this start id and returns early.
        final ADModel adModel = intent == null ? null : (ADModel) intent.getParcelableExtra("AL");
        if (adModel == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final DownloadTask task = new DownloadTask();
        task.setAdModel(adModel);
        // The notification id comes from the hash of the download URL, so a second start for the
        // same URL updates the same notification.
        task.notifyID = adModel.getCu().hashCode();
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists does not add a second channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW));
        }
        // setOnlyAlertOnce keeps the repeated progress updates from alerting the user each time.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(adModel.getAn())
                .setOnlyAlertOnce(true)
                .setProgress(100, 0, false);
        manager.notify(task.notifyID, builder.build());
        // Runs on the main thread. msg.arg1 is the percent sent by downloadFile; for example, 37
        // gives a 37/100 bar and the text "37%".
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                adModel.setProgress(msg.arg1);
                builder.setProgress(100, msg.arg1, false).setContentText(msg.arg1 + "%");
                manager.notify(task.notifyID, builder.build());
            }
        };
        // The APK file is named after the ad's name, so two ads with the same name write to the
        // same path.
        final String localPath = new File(StorageUtils.getDiskCacheDir(this), adModel.getAn() + ".apk").getPath();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocking download on the worker thread; it returns true only when the whole body
                // was written.
                final boolean success = NetUtils.downloadFile(adModel.getCu(), localPath, handler);
                // Posting through the same handler queues this after every progress message
                // already sent, so no late percentage overwrites the final state.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDownloadFinished(task, success, manager, builder);
                        // Stops only this start id, so a later start whose download is still
                        // running keeps the service alive.
                        stopSelf(startId);
                    }
                });
            }
        }).start();
        // NOT_STICKY means a killed process does not restart the download.
        return START_NOT_STICKY;
    }

    private void onDownloadFinished(DownloadTask task, boolean success, NotificationManager manager, NotificationCompat.Builder builder) {
        ADModel adModel = task.getAdModel();
        if (!success) {
            // On failure the progress bar is removed and the error text shown. No listener is
            // called and the task is not recorded.
            manager.notify(task.notifyID, builder.setProgress(0, 0, false).setContentText(Utils.DOWN_ERROR).build());
            return;
        }
        adModel.setDown(true);
        adModel.setProgress(100);
        manager.notify(task.notifyID, builder.setProgress(0, 0, false).setContentText("100%").build());
        // The task is recorded under its cu before any listener runs.
        map_downloadsuccess.put(adModel.getCu(), task);
        if (DownLoadInterface.getDownloadListener() != null) {
            // The same model object is passed both times with its type changed between calls: 1
            // when the download is done, 2 when the installer starts.
            adModel.setType(1);
            DownLoadInterface.getDownloadListener().downSuccess(adModel);
        }
        Intent install = Utils.getInstallIntent(this, adModel.getAn());
        // A null install intent skips both the installer launch and the type 2 callback.
        if (install != null) {
            // NEW_TASK is required to start an activity from a Service context.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(install);
            if (DownLoadInterface.getDownloadListener() != null) {
                adModel.setType(2);
                DownLoadInterface.getDownloadListener().downSuccess(adModel);
            }
        }
    }
}
