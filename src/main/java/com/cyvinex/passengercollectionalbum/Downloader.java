package com.cyvinex.passengercollectionalbum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

/**
 * Downloads an item's url to its path through FileDownloader, and tells a callback how that
 * download ended.
 */
final class Downloader extends BroadcastReceiver {

    interface DownloadCallback {
        /**
         * The download ended; the result holds no file when it failed.
         */
        void onResult(DownloadResult result);

        /**
         * The download failed, before onResult. The code is the HTTP status of an answer that is not
         * 2xx, -1 for an I/O failure or -3 for a refused content type.
         */
        void onError(String message, int code);
    }

    private final Context context;
    private final String url;
    private final DownloadCallback callback;

    private Downloader(Context context, String url, DownloadCallback callback) {
        this.context = context;
        this.url = url;
        this.callback = callback;
    }

    static void download(Context context, AudioItem item, DownloadCallback callback) {
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_DOWNLOADED);
        filter.addAction(FileDownloader.BROADCAST_CANCELLED);
        filter.addAction(FileDownloader.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new Downloader(context, item.url, callback), filter);

        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, item.url);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, item.path);
        intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
        context.startService(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!this.url.equals(intent.getStringExtra(FileDownloader.EXTRA_FROM_URI))) {
            return;
        }
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this);
        if (FileDownloader.BROADCAST_DOWNLOADED.equals(intent.getAction())) {
            this.callback.onResult(new DownloadResult(intent.getStringExtra(FileDownloader.EXTRA_TO_PATH)));
            return;
        }
        if (FileDownloader.BROADCAST_ERROR.equals(intent.getAction())) {
            this.callback.onError(intent.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE), intent.getIntExtra(FileDownloader.EXTRA_ERROR_CODE, -1));
        }
        this.callback.onResult(new DownloadResult(null));
    }
}
