/*
 * A started service downloads one file over HTTP into a fixed file on external storage, resuming
 * from the bytes already on disk. onStartCommand reads a command from the intent: Download stores
 * the expected size and URL and launches a DownloadTask, while Stop sets force_stopped and clears
 * notifications. The task makes up to three download attempts on a background thread and publishes
 * progress at most once per second to a shared static notification. On completion it calls
 * afterDownloadFinish, which opens MainActivity with the outcome and stops the service.
 * force_stopped is the flag through which the main thread ends the task's copy loop and retries
 * early.
 */
package com.welrobex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadService extends Service {
    public static final int Stop = 0x00;
    public static final int Download = 0x01;
    /**
     * Tracks whether a service instance exists: set in onCreate and cleared in onDestroy.
     */
    public static boolean isLive = false;

    /**
     * Set only by the Stop command; the task checks it between chunks, before each retry, before
     * notifying and in onPostExecute.
     */
    public boolean force_stopped;
    /**
     * Expected total size in bytes, taken from the Size extra; a download counts as done only when
     * the byte count equals this value exactly.
     */
    private long pttSize = 1L;// we will initalize it.
    private String pttUrl;
    private DownloadTask task;

    /**
     * All attempts write to this one file, so its length is the resume offset for the next
     * attempt.
     */
    private static final String sdcard_file_path = "/mnt/sdcard/HGC/ptt.zip";

    public int type;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isLive = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isLive = false;
    }

    private static final int NotificationID = 1;
    public static Notification mNotification;
    public static NotificationManager mNotificationManager;

    /**
     * Creates the shared manager and notification on first use, then either removes the
     * notification or redraws its progress view; later calls reuse the same Notification object.
     */
    public static void notification(Context mContext, long curSize, long totalSize, int notificationID, String title,
            String message) {
        String pkname = mContext.getPackageName();
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (mNotification == null) {
            mNotification = new Notification();

            mNotification.icon = R.drawable.icon;
            mNotification.tickerText = mContext.getString(R.string.start_downloading);
            mNotification.flags = Notification.FLAG_NO_CLEAR;
        }

        // Reaching the total, for example 5000 of 5000 bytes, removes the notification instead of
        // drawing a full bar.
        if (curSize == totalSize) {
            mNotification.flags = Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.cancel(notificationID);
        } else {
            mNotification.contentView = new RemoteViews(pkname, R.layout.notification_progressbar);
            mNotification.contentView.setTextViewText(R.id.title, title);
            mNotification.contentView.setProgressBar(R.id.progressBar, (int) totalSize, (int) curSize, false);
            mNotification.contentView.setTextViewText(R.id.message, message);
            // The view with id cancel opens MainActivity with the Key extra set to true.
            Intent activity = new Intent(mContext, MainActivity.class);
            activity.putExtra(Constants.Key, true);
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, activity, 0);
            mNotification.contentView.setOnClickPendingIntent(R.id.cancel, contentIntent);

            mNotificationManager.notify(notificationID, mNotification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // An intent without the Key extra is treated as a Download command.
            type = intent.getIntExtra(Constants.Key, Download);
            switch (type) {
            case Stop:
                force_stopped = true;
                Toast.makeText(this, R.string.download_cancel, Toast.LENGTH_SHORT).show();
                if (mNotificationManager == null) {
                    mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                }
                mNotificationManager.cancelAll();
                // When a task exists, the service is stopped from onPostExecute instead, after the
                // task has seen force_stopped.
                if (task == null) {// no download exists
                    stopSelf();
                }
                break;
            case Download:
                // The size defaults to 1 when the Size extra is missing.
                pttSize = intent.getLongExtra(Constants.Size, 1);
                pttUrl = intent.getStringExtra(Constants.Url);
                task = new DownloadTask();
                task.execute();
                break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /* Download Process Start */
    public class DownloadTask extends AsyncTask<Void, Long, Boolean> {
        /**
         * Minimum milliseconds between progress publishes; update compares the clock against time.
         */
        private long progressInterval = 1000L;
        private long time = System.currentTimeMillis(), progress = 0;
        private RandomAccessFile file;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            int n = 3;
            // n-- > 0 allows three attempts (n = 3, 2, 1); time is reset per attempt, so the first
            // publish in each waits a full interval.
            while (n-- > 0 && !force_stopped) {
                time = System.currentTimeMillis();
                if (downloadFile())
                    return true;
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // The values passed to publishProgress are ignored; the text reads the progress and
            // pttSize fields, shown in MiB with two decimals, so 5242880 bytes prints as 5.00.
            String title = getString(R.string.app_name);
            String message = getString(R.string.loading, String.format("%.2f", progress / (1024.0 * 1024)),
                    String.format("%.2f", pttSize / (1024.0 * 1024)));

            if (!force_stopped) {
                notification(getApplicationContext(), progress, pttSize, NotificationID, title, message);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs on the main thread; a stopped download ends the service without opening
            // MainActivity.
            if (!force_stopped) {
                afterDownloadFinish(result);
            } else {
                stopSelf();
            }
        }

        /**
         * Creates the parent directories and the file if needed, opens it read-write into the file
         * field and seeks to its end, so new bytes follow those earlier attempts wrote.
         */
        private void getLocalFile() throws Exception {
            File mFile = new File(sdcard_file_path);
            File dir = new File(mFile.getParent());
            // make dir
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // make file
            while (!mFile.exists()) {
                mFile.createNewFile();
            }
            file = new RandomAccessFile(sdcard_file_path, "rw");
            file.seek(file.length());
        }

        /**
         * Swallows close failures, so the finally block in downloadFile can close both the stream
         * and the file.
         */
        public void closeSafely(Closeable aCloseable) {
            if (aCloseable != null) {
                try {
                    aCloseable.close();
                } catch (Exception ex) {
                }
            }
        }

        /**
         * Returns true at most once per progressInterval and restarts the interval when it does.
         */
        private boolean update() {
            long curTime = System.currentTimeMillis();
            if (curTime - time > progressInterval) {
                time = curTime;
                return true;
            }
            return false;
        }

        /* using http download, resuming from the local file length */
        public boolean downloadFile() {
            HttpGet request = null;
            InputStream input = null;
            try {
                getLocalFile();
                // Bytes already on disk become the starting offset.
                progress = file.length();

                // A file already at full size succeeds without any network request; the finally
                // block still closes it.
                if (progress == pttSize) {// We don't have to dowanload again
                    return true;
                }

                if (Constants.HAS_LOG) {
                    Log.d(Constants.TAG, "download url = " + pttUrl);
                    Log.d(Constants.TAG, "download size = " + pttSize);
                }
                request = new HttpGet(pttUrl);
                // Asks the server only for the missing tail: with 3000 bytes on disk the header is
                // "bytes=3000-".
                request.addHeader("Range", "bytes=" + progress + "-");

                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(request);

                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                // 200 present full get , 206 present partial get
                if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
                    // A 200 reply carries the whole body, so the partial file is truncated and
                    // counting restarts at zero to avoid appending a second copy.
                    if (statusCode == HttpStatus.SC_OK) {// the server ignored Range: start over
                        file.setLength(0);
                        progress = 0;
                    }
                    HttpEntity entity = response.getEntity();
                    input = entity.getContent();

                    byte[] buffer = new byte[10240];
                    int n = input.read(buffer);
                    // The loop ends at end of stream, when read returns -1.
                    while (n > 0) {
                        file.write(buffer, 0, n);
                        progress += n;
                        if (update()) {
                            publishProgress(progress, pttSize);
                        }

                        // Breaking here leaves progress below pttSize, so the attempt returns
                        // false, and doInBackground makes no further attempt.
                        if (force_stopped) {
                            break;
                        }
                        n = input.read(buffer);
                    }
                    // Any mismatch, short or long, fails this attempt; the next attempt resumes
                    // from the new file length.
                    if (progress == pttSize) {
                        if (Constants.HAS_LOG) {
                            Log.v(Constants.TAG, "download success");
                        }
                        return true;
                    } else {
                        if (Constants.HAS_LOG) {
                            Log.d(Constants.TAG, "download size error");
                        }
                        return false;
                    }
                } else {
                    // Any other status falls through to the final return false, and another
                    // attempt follows if any remain.
                    if (Constants.HAS_LOG) {
                        Log.d(Constants.TAG, "http response: " + statusCode);
                    }
                }
            } catch (Exception e) {
                if (Constants.HAS_LOG) {
                    Log.d(Constants.TAG, "exception in download");
                }
                e.printStackTrace();
                return false;
            } finally {
                // Aborting the request releases its connection; the file is closed each time
                // because getLocalFile reopens it on the next attempt.
                if (request != null) {
                    request.abort();
                }
                closeSafely(input);
                closeSafely(file);
            }
            return false;
        }
    }

    /**
     * Clears progress notifications, tells MainActivity through the AfterDownload and Success
     * extras whether the download worked, unless the user stopped it, and then stops the service.
     */
    public void afterDownloadFinish(boolean result) {
        if (mNotificationManager != null) {
            mNotificationManager.cancelAll();
        }
        if (!force_stopped) {// not force stopped by user
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra(Constants.AfterDownload, true);
            intent.putExtra(Constants.Success, result);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        stopSelf();
    }
}
