/*
 * Holds an ordered track list with a current index and moves through it by repeat and shuffle
 * rules, all on the main thread. Builder makes a playlist straight from resource arrays.
 * PlaylistBuilder makes one while fetching and expanding .pls files. PlaylistLoader saves a
 * playlist as JSON in private storage and reads it back. Tracks are AudioItem objects, and matches
 * and indexOf compare them by their source string.
 */
package com.dalvitix.dev26.sinach;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A list of tracks with a current track and its repeat and shuffle modes. A track's type is
 * "stream" (a live station), "file" (a remote file or, named without a scheme, a file bundled in
 * the playlist's folder), or "pls" (a playlist file whose entries are live stations; the playlist
 * manager expands it).
 */
public class Playlist
{
    public enum LoadMode { AUTOMATIC }
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    /** MANUAL: the user asked for another track; AUTOMATIC: the current one ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    public String description;
    public String genre;
    public String artist;
    public String coverArt;
    /** Asset folder of the bundled tracks: the folder part of the id. */
    public String folder;
    public String playerClass;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The list passed in is assigned, not copied, so a caller that keeps that list shares it with
     * this playlist.
     */
    private final List<AudioItem> items;
    /**
     * Index of the current track, or -1 while none is chosen; setCurrent only accepts a valid
     * index.
     */
    private int current = -1;
    private final Random random = new Random();

    Playlist(String id, String title, List<AudioItem> items)
    {
        this.id = id;
        this.title = title;
        this.items = items;
        // The folder is everything before the last slash: id "radio/list.json" gives "radio". An
        // id with no slash, or whose only slash is the first character, gives no folder.
        if (id != null && id.lastIndexOf('/') > 0)
            folder = id.substring(0, id.lastIndexOf('/'));
    }

    /** Playlists are shared by the screen and the playback service on the main thread only. */
    public static void checkState()
    {
        // Compares loopers rather than threads, so any thread without the main looper fails,
        // including a background thread that has its own looper.
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Playlists are used on the main thread");
    }

    /** True when a track is a playlist file that the manager must expand. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId)
    {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++)
        {
            // When types is shorter than files the missing type is empty, so only the .pls
            // extension decides.
            if (isPlaylistFile(i < types.length ? types[i] : "", files[i]))
                return true;
        }
        return false;
    }

    static boolean isPlaylistFile(String type, String file)
    {
        String t = type.toLowerCase();
        String f = file.toLowerCase();
        return t.equals("pls") || f.endsWith(".pls");
    }

    public boolean sameAs(Object other)
    {
        // Identity only: two playlists with equal contents are not the same here; matches compares
        // contents.
        return this == other;
    }

    /** The same list: the same id and the same track sources in the same order. */
    public boolean matches(Playlist other)
    {
        // Ids are compared null-safely: two null ids match, while a null id and a non-null id
        // don't. Titles, modes and the current index are not compared.
        if (other == null || other.size() != size() || (id == null ? other.id != null : !id.equals(other.id)))
            return false;
        for (int i = 0; i < size(); i++)
        {
            if (!items.get(i).source.equals(other.items.get(i).source))
                return false;
        }
        return true;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValid(int index)
    {
        return index >= 0 && index < items.size();
    }

    public boolean canPlay(int index)
    {
        return isValid(index);
    }

    public AudioItem itemAt(int index)
    {
        return isValid(index) ? items.get(index) : null;
    }

    public String sourceAt(int index)
    {
        return isValid(index) ? items.get(index).source : null;
    }

    public int currentIndex()
    {
        return current;
    }

    public AudioItem currentItem()
    {
        return itemAt(current);
    }

    public void setCurrent(int index)
    {
        if (isValid(index))
            current = index;
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // Equality here follows AudioItem.isSameAs. The first match wins, and -1 means none.
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    public int indexOf(String source)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).source.equals(source))
                return i;
        }
        return -1;
    }

    /**
     * Moves to the next track and tells whether there is one. A track that ends repeats under
     * ONE_TRACK and stops at the end of the list under OFF; shuffle picks another track at random.
     */
    public boolean moveNext(AdvanceMode mode)
    {
        if (items.isEmpty())
            return false;
        // Under ONE_TRACK an ended track keeps the same index and reports success, so the same
        // track plays again. A manual move skips this and advances.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && current >= 0)
            return true;
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1)
        {
            // The draw is over size-1 values, and those at or above current are shifted up by one,
            // so the current track is never picked: with 5 tracks and current 2, draws 0 to 3 map
            // to 0, 1, 3 and 4. With no current track any index can come up. Shuffle never reports
            // the end of the list.
            int next = random.nextInt(current < 0 ? items.size() : items.size() - 1);
            current = current >= 0 && next >= current ? next + 1 : next;
            return true;
        }
        if (current + 1 < items.size())
        {
            current++;
            return true;
        }
        // At the last track a manual move wraps to the first whatever the repeat mode. An
        // automatic move wraps only under ALL_TRACKS; otherwise it returns false and leaves the
        // index on the last track.
        if (mode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS)
        {
            current = 0;
            return true;
        }
        return false;
    }

    public void movePrevious()
    {
        if (!items.isEmpty())
            current = current > 0 ? current - 1 : items.size() - 1;
    }

    /** Builds the radio's playlist from its resource arrays, as given. */
    public static class Builder
    {
        public String storageFilename;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String playerClass;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context)
        {
        }

        /**
         * Makes one track per entry of the files array. Titles, descriptions or types shorter than
         * files give empty strings. Any .pls entry is kept as a plain stream and is not expanded.
         */
        public Builder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
        {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++)
                items.add(createItem(files[i], at(titles, i), at(descriptions, i), at(types, i)));
            return this;
        }

        public Playlist build()
        {
            // storageFilename becomes the playlist id, so its folder part sets the bundled-track
            // folder; the title stays null.
            Playlist playlist = new Playlist(storageFilename, null, items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.playerClass = playerClass;
            return playlist;
        }
    }

    static String at(String[] values, int index)
    {
        // A null or too-short array gives an empty string, never null, so the callers' string
        // methods don't fail.
        return values != null && index < values.length ? values[index] : "";
    }

    static AudioItem createItem(String file, String title, String description, String type)
    {
        // Only the type "file", in any case, gives FILE; every other type, including an empty one
        // or "pls", gives STREAM.
        StreamType streamType = "file".equalsIgnoreCase(type) ? StreamType.FILE : StreamType.STREAM;
        return new AudioItem(file, title, description, streamType);
    }

    /** Reads and writes a playlist as JSON in the app's private files. */
    public static class PlaylistLoader
    {
        /**
         * RUNNING during a load or save and DONE or FAILED after it. CANCELLED is only set from
         * outside, and load checks for it between lines.
         */
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a cancel written from another thread is seen by a load in progress.
         */
        public volatile State state = State.PENDING;
        /** When the playlist was saved, in ms. */
        public long timestamp;
        private JSONObject json;
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isPending() { return state == State.PENDING; }
        public boolean isRunning() { return state == State.RUNNING; }
        public boolean isCancelled() { return state == State.CANCELLED; }
        public boolean isFailed() { return state == State.FAILED; }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException
        {
            // A loader cancelled before it starts returns at once, leaving the state CANCELLED and
            // json unset.
            if (isCancelled())
                return;
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)))
            {
                String line;
                while ((line = in.readLine()) != null && !isCancelled())
                    text.append(line).append('\n');
            }
            catch (IOException e)
            {
                state = State.FAILED;
                throw e;
            }
            // A cancel during reading ends with the state CANCELLED and no JSON parsed, so
            // createPlaylist must not be called then.
            if (isCancelled())
                return;
            try
            {
                json = new JSONObject(text.toString());
                // A file without a numeric timestamp fails the same way as unreadable JSON.
                timestamp = json.getLong("timestamp");
                state = State.DONE;
            }
            catch (JSONException e)
            {
                state = State.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            }
        }

        /** The playlist that load read. */
        public Playlist createPlaylist(Context context)
        {
            // Precondition: load has finished with the state DONE, since json is only set then.
            List<AudioItem> items = new ArrayList<>();
            JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++)
            {
                JSONObject track = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(track.optString("source"), track.optString("title"), track.optString("description"),
                        StreamType.valueOf(track.optString("streamType", StreamType.STREAM.name())));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null), items);
            loaded.description = json.optString("description", null);
            loaded.genre = json.optString("genre", null);
            loaded.artist = json.optString("artist", null);
            loaded.coverArt = json.optString("coverArt", null);
            loaded.playerClass = json.optString("playerClass", null);
            // setCurrent ignores a saved index that falls outside the loaded tracks, which leaves
            // no current track.
            loaded.setCurrent(json.optInt("current", -1));
            return loaded;
        }

        /** Writes the playlist with the time of saving; the old file stays until the new one is whole. */
        public void save(Context context, String filename) throws IOException
        {
            // Requires a loader made with a playlist; the no-argument constructor leaves the
            // playlist null.
            state = State.RUNNING;
            try
            {
                JSONObject out = new JSONObject();
                timestamp = System.currentTimeMillis();
                out.put("timestamp", timestamp);
                // org.json removes a key whose value is null, so null fields are simply absent and
                // come back as null through createPlaylist's optString defaults.
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("description", playlist.description);
                out.put("genre", playlist.genre);
                out.put("artist", playlist.artist);
                out.put("coverArt", playlist.coverArt);
                out.put("playerClass", AudioService.getPlayerClass(playlist));
                // The raw index is saved, -1 included; load restores it only if it is still valid.
                out.put("current", playlist.current);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    JSONObject track = new JSONObject();
                    track.put("source", item.source);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("streamType", item.streamType.name());
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                File file = context.getFileStreamPath(filename);
                File temp = new File(file.getPath() + ".tmp");
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8))
                {
                    writer.write(out.toString());
                }
                if (!temp.renameTo(file))
                    throw new IOException("Unable to write " + file);
                state = State.DONE;
            }
            catch (JSONException | IOException e)
            {
                state = State.FAILED;
                // JSONException is wrapped so that callers handle a single IOException type; the
                // state is FAILED either way.
                throw e instanceof IOException ? (IOException)e : new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from track arrays, expanding each playlist file (.pls, fetched over
     * HTTP) into the stations it lists. build() gives null when a file can't be had or the
     * build is cancelled.
     */
    public static class PlaylistBuilder
    {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String description;
        public String genre;
        public String artist;
        public String coverArt;
        private final String id;
        private final String title;
        /**
         * Volatile because cancel is called from a different thread than build, which checks it
         * between tracks.
         */
        private volatile State state = State.PENDING;
        /**
         * The connection of the .pls fetch in progress, or null. cancel disconnects it so that a
         * blocked read fails at once.
         */
        private volatile HttpURLConnection connection;
        private String[] files, titles, descriptions, types;

        public PlaylistBuilder(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() { return state == State.PENDING; }
        public boolean isRunning() { return state == State.RUNNING; }
        public boolean isCancelled() { return state == State.CANCELLED; }

        public void cancel()
        {
            state = State.CANCELLED;
            // Reads the field once, so the null check and the disconnect see the same connection
            // even if expand clears the field meanwhile.
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }

        /**
         * Only stores the arrays; nothing is read or fetched until build. titles, descriptions and
         * types may be shorter than files, or null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public Playlist build()
        {
            if (isCancelled())
                return null;
            state = State.RUNNING;
            List<AudioItem> items = new ArrayList<>();
            try
            {
                // Blocking: each .pls entry is fetched over the network here, so build has to run
                // off the main thread, unlike the Playlist it returns.
                for (int i = 0; files != null && i < files.length && !isCancelled(); i++)
                {
                    if (isPlaylistFile(at(types, i), files[i]))
                        expand(files[i], at(titles, i), at(descriptions, i), items);
                    else
                        items.add(createItem(files[i], at(titles, i), at(descriptions, i), at(types, i)));
                }
            }
            catch (IOException e)
            {
                // One failed fetch discards the whole playlist. A failure caused by cancel's
                // disconnect keeps the state CANCELLED.
                if (!isCancelled())
                    state = State.DONE;
                return null;
            }
            if (isCancelled())
                return null;
            state = State.DONE;
            // The builder's own fields apply to the result; repeat, shuffle and the current index
            // keep their defaults.
            Playlist playlist = new Playlist(id, title, items);
            playlist.description = description;
            playlist.genre = genre;
            playlist.artist = artist;
            playlist.coverArt = coverArt;
            return playlist;
        }

        /** Adds the entries of a .pls file (FileN=, TitleN=). */
        private void expand(String url, String title, String description, List<AudioItem> items) throws IOException
        {
            HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
            // Set before the request is made so that cancel can interrupt both the request and the
            // body read.
            connection = c;
            List<String> sources = new ArrayList<>();
            List<String> keys = new ArrayList<>();
            Map<String, String> names = new HashMap<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)))
            {
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
                String line;
                while ((line = in.readLine()) != null)
                {
                    line = line.trim();
                    // A line without '=' gets an empty key and is ignored. Keys are case folded,
                    // so "File1" and "file1" are the same key.
                    String key = line.substring(0, Math.max(line.indexOf('='), 0)).toLowerCase();
                    String value = line.substring(line.indexOf('=') + 1).trim();
                    if (key.matches("file\\d+"))
                    {
                        keys.add(key.substring(4));
                        sources.add(value);
                    }
                    else if (key.matches("title\\d+"))
                        names.put(key.substring(5), value);
                }
            }
            finally
            {
                connection = null;
                c.disconnect();
            }
            // Stations keep the order of the File lines in the .pls, not their numbers. A station
            // without a non-empty title takes the entry's title, and all of them share the entry's
            // description.
            for (int i = 0; i < sources.size(); i++)
            {
                String name = names.get(keys.get(i));
                items.add(new AudioItem(sources.get(i), name != null && !name.isEmpty() ? name : title, description, StreamType.STREAM));
            }
        }
    }
}
