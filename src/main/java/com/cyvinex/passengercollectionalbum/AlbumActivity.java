package com.cyvinex.passengercollectionalbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A launcher screen that lists an album. Its playlist manager loads the saved playlist; when there
 * is none, the album in the resources is expanded into a new playlist and saved. Tapping a track
 * shows its tags in dialog 2 (dialog 3 shows meanwhile), long-tapping it downloads it. Each album
 * screen hands in its own playlist manager and callbacks.
 */
abstract class AlbumActivity extends Activity {

    private static final String EXTRA_PREFIX = "com.cyvinex.passengercollectionalbum.PlaylistManager.extra.";

    final Handler handler = new Handler(Looper.getMainLooper());
    final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    private ArrayAdapter<AudioItem> adapter;
    private String playlistFile;

    /**
     * What dialog 2 shows: the item's title, and the fields one a line.
     */
    private String dialogTitle = "";
    private String dialogText = "";

    /** The prefix of the playlist manager's actions and broadcasts. */
    abstract String managerPrefix();

    /** The playlist manager's LOAD intent for a file. */
    abstract Intent loadIntent(String filename);

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract TrackInfoListener trackInfoListener(AudioItem item);

    /** Shows the dialog without tags, for an item that is not downloaded. */
    abstract Runnable trackInfoFallback(AudioItem item);

    /** Tells that the tags could not be read. */
    abstract Runnable trackInfoFailure();

    abstract Downloader.DownloadCallback downloadCallback(AudioItem item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album);

        this.adapter = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_checked, this.items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
                row.setChecked(getItem(position).isDownloaded());
                return row;
            }
        };
        ListView list = findViewById(R.id.tracks);
        list.setAdapter(this.adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showTrackInfo(AlbumActivity.this.items.get(position));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                AudioItem item = AlbumActivity.this.items.get(position);
                Downloader.download(AlbumActivity.this, item, downloadCallback(item));
                return true;
            }
        });

        IntentFilter filter = new IntentFilter(managerPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);

        this.playlistFile = getClass().getSimpleName() + ".playlist";
        startService(loadIntent(this.playlistFile));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
        super.onDestroy();
    }

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                AlbumActivity activity = AlbumActivity.this;
                setCurrentPlaylist(new Playlist(activity.getClass().getSimpleName(), activity.getTitle().toString()));
                Intent expand = new Intent(managerPrefix() + "action.EXPAND").setComponent(loadIntent(activity.playlistFile).getComponent());
                expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.album_files);
                expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.album_titles);
                expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.album_descriptions);
                expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.album_track_types);
                expand.putExtra(EXTRA_PREFIX + "FILENAME", activity.playlistFile);
                expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                showPlaylist(currentPlaylist());
            }
        }
    };

    /**
     * Lists the playlist's tracks. A track's file is in the app's files area, named after its url.
     */
    private void showPlaylist(Playlist playlist) {
        this.items.clear();
        for (int i = 0; i < playlist.files.length; i++) {
            String url = playlist.files[i];
            this.items.add(new AudioItem(playlist.titles[i], playlist.descriptions[i], url, new File(getFilesDir(), Uri.encode(url)).getPath()));
        }
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Shows dialog 3 and reads the tags of the item's file on another thread. The callbacks run on
     * the main thread.
     */
    void showTrackInfo(final AudioItem item) {
        showDialog(3);
        if (!item.isDownloaded()) {
            trackInfoFallback(item).run();
            return;
        }
        final TrackInfoListener listener = trackInfoListener(item);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final TrackInfo info = TrackInfo.read(item.path);
                    AlbumActivity.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTrackInfo(info);
                        }
                    });
                } catch (IOException e) {
                    AlbumActivity.this.handler.post(trackInfoFailure());
                }
            }
        }).start();
    }

    /**
     * Gives the item its downloaded file and shows it as downloaded, or shows the error message
     * when there is no file.
     */
    void showDownload(AudioItem item, DownloadResult result, String errorMessage) {
        if (result.path != null) {
            item.path = result.path;
            this.adapter.notifyDataSetChanged();
        } else if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    void clearInfoDialog() {
        this.dialogTitle = "";
        this.dialogText = "";
    }

    /**
     * Puts the title and the non-empty fields, one a line, into dialog 2.
     */
    void fillInfoDialog(String title, String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            if ((field != null) && (field.length() > 0)) {
                text.append((text.length() > 0) ? "\n" : "").append(field);
            }
        }
        this.dialogTitle = title;
        this.dialogText = text.toString();
    }

    /**
     * Dialog 2 is built again the next time it is shown, with what was put into it.
     */
    void rebuildInfoDialog() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(this.dialogTitle)
                    .setMessage(this.dialogText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
