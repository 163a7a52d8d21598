package com.cyvinex.passengercollectionalbum;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A playlist: an id, a title and four parallel track lists. Track i is files[i], titles[i],
 * descriptions[i] and trackTypes[i].
 */
public class Playlist {

    public final String id;
    public final String title;
    public final String[] files;
    public final String[] titles;
    public final String[] descriptions;
    public final String[] trackTypes;

    /**
     * A playlist without tracks.
     */
    public Playlist(String id, String title) {
        this(id, title, new String[0], new String[0], new String[0], new String[0]);
    }

    Playlist(String id, String title, String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        this.id = id;
        this.title = title;
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
    }

    /**
     * Loads a playlist from a file in the app's files area, or saves one there. The file is one JSON
     * object: savedAt, id, title and the four track lists.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile because a cancel is set on the main thread while the worker thread loads.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file was saved, in milliseconds since the epoch. Set by load and save.
         */
        public long savedAt;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its saved time. A cancelled loader reads nothing.
         *
         * @throws java.io.FileNotFoundException when the file is missing
         * @throws IOException when it cannot be read or is not a playlist
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            this.state = LoaderState.RUNNING;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                StringBuilder text = new StringBuilder();
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    text.append(line).append('\n');
                }
                this.json = new JSONObject(text.toString());
                this.savedAt = this.json.getLong("savedAt");
                finish();
            } catch (JSONException e) {
                this.state = LoaderState.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            } catch (IOException e) {
                this.state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * The playlist of the file that load read.
         */
        public Playlist read(Context context) throws IOException {
            try {
                return new Playlist(this.json.getString("id"), this.json.getString("title"),
                        strings(this.json.getJSONArray("files")), strings(this.json.getJSONArray("titles")),
                        strings(this.json.getJSONArray("descriptions")), strings(this.json.getJSONArray("trackTypes")));
            } catch (JSONException e) {
                this.state = LoaderState.FAILED;
                throw new IOException("Not a playlist", e);
            }
        }

        /**
         * Writes the playlist to the file, with the current time as its saved time.
         */
        public void save(Context context, String filename) throws IOException {
            this.state = LoaderState.RUNNING;
            this.savedAt = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject saved = new JSONObject()
                        .put("savedAt", this.savedAt)
                        .put("id", this.playlist.id)
                        .put("title", this.playlist.title)
                        .put("files", new JSONArray(Arrays.asList(this.playlist.files)))
                        .put("titles", new JSONArray(Arrays.asList(this.playlist.titles)))
                        .put("descriptions", new JSONArray(Arrays.asList(this.playlist.descriptions)))
                        .put("trackTypes", new JSONArray(Arrays.asList(this.playlist.trackTypes)));
                out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
                finish();
            } catch (JSONException e) {
                this.state = LoaderState.FAILED;
                throw new IOException("Cannot write the playlist", e);
            } catch (IOException e) {
                this.state = LoaderState.FAILED;
                throw e;
            }
        }

        private void finish() {
            if (this.state == LoaderState.RUNNING) {
                this.state = LoaderState.FINISHED;
            }
        }

        private static String[] strings(JSONArray array) throws JSONException {
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = array.getString(i);
            }
            return strings;
        }

        public boolean isPending() {
            return this.state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return this.state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return this.state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return this.state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist from the tracks it holds followed by the tracks added to it.
     */
    public static class PlaylistExpander {

        public String[] files = new String[0];
        public String[] titles = new String[0];
        public String[] descriptions = new String[0];
        public String[] trackTypes = new String[0];

        private final String id;
        private final String title;
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Appends the given tracks after the ones the expander holds.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (this.state == PlaylistLoader.LoaderState.PENDING) {
                this.state = PlaylistLoader.LoaderState.RUNNING;
            }
            this.files = append(this.files, files);
            this.titles = append(this.titles, titles);
            this.descriptions = append(this.descriptions, descriptions);
            this.trackTypes = append(this.trackTypes, trackTypes);
            return this;
        }

        public Playlist build() {
            if (this.state != PlaylistLoader.LoaderState.CANCELLED) {
                this.state = PlaylistLoader.LoaderState.FINISHED;
            }
            return new Playlist(this.id, this.title, this.files, this.titles, this.descriptions, this.trackTypes);
        }

        private static String[] append(String[] first, String[] then) {
            String[] all = Arrays.copyOf(first, first.length + then.length);
            System.arraycopy(then, 0, all, first.length, then.length);
            return all;
        }

        public void cancel() {
            this.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return this.state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return this.state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isFinished() {
            return this.state == PlaylistLoader.LoaderState.FINISHED;
        }
    }
}
