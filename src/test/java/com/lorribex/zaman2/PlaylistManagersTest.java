package com.lorribex.zaman2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each job of the 18 playlist managers, from an intent through onStartCommand and the worker.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final String[] IDS = {"66822", "66828", "66841", "66846", "66847", "66850", "66860",
            "66890", "66929", "66931", "66934", "66936", "66954", "66956", "66957", "66963", "66964", "66978"};
    private static final List<String> EXAMPLE_DOMAIN = Arrays.asList("66822", "66828", "66934", "66936", "66964", "66978");
    private static final String STUB = "{\"id\":\"p1\",\"name\":\"Night\",\"title\":\"Night sounds\","
            + "\"description\":\"Quiet tracks\",\"createdTime\":1000,\"tracks\":[{\"file\":\"rain.mp3\","
            + "\"title\":\"Rain\",\"description\":\"Soft rain\",\"type\":\"audio\"}],\"trackChoices\":[1,2],"
            + "\"trackTransitions\":[\"fade\"],\"durationStrategies\":[\"fixed\"],\"durationPairs\":[[1,2]],"
            + "\"source\":\"radio\",\"image\":\"night.png\",\"author\":\"Ann\",\"playMode\":2,\"shuffleMode\":true,"
            + "\"startPosition\":1.5,\"timestamp\":5000,\"language\":\"en\",\"version\":3,\"expandable\":true,"
            + "\"trackType\":\"audio\",\"artwork\":\"art.png\",\"category\":\"calm\",\"type\":\"mix\","
            + "\"settings\":{\"volume\":7}}";
    private static final long DAY = 86400000L;

    private final Host host = new Host();

    /**
     * One manager: its class and the action, broadcast and extra-key prefixes its file writes.
     */
    private static final class Manager {
        final String id;
        final Class<? extends Service> type;
        final String base;
        final String extra;

        Manager(String id) throws ClassNotFoundException {
            String domain = EXAMPLE_DOMAIN.contains(id) ? "com.example.zaman2" : "com.lorribex.zaman2";
            this.id = id;
            this.type = Class.forName("com.lorribex.zaman2.Audio" + id + "_PlaylistManager").asSubclass(Service.class);
            this.base = domain + ".Audio" + id + ".PlaylistManager.";
            this.extra = domain + ".PlaylistManager.extra.";
        }

        /**
         * Calls the first of the static methods named that this manager has.
         */
        Object call(List<String> names, Class<?> param, Object arg) throws Exception {
            for (Method method : type.getDeclaredMethods()) {
                if (names.contains(method.getName()) && Arrays.equals(method.getParameterTypes(), new Class<?>[]{param})) {
                    method.setAccessible(true);
                    return method.invoke(null, arg);
                }
            }
            throw new AssertionError(type.getSimpleName() + " has none of " + names);
        }

        Playlist current() throws Exception {
            for (String name : new String[]{"getPlaylist", "getCurrentPlaylist"}) {
                try {
                    Method getter = type.getDeclaredMethod(name);
                    getter.setAccessible(true);
                    return (Playlist) getter.invoke(null);
                } catch (NoSuchMethodException e) {
                    // the other name
                }
            }
            throw new AssertionError(type.getSimpleName() + " has no playlist getter");
        }

        void setCurrent(Playlist playlist) throws Exception {
            call(Arrays.asList("setPlaylist", "setCurrentPlaylist"), Playlist.class, playlist);
        }

        Object status(Context context, String... names) throws Exception {
            return call(Arrays.asList(names), ContextWrapper.class, context);
        }
    }

    private static List<Manager> managers() throws ClassNotFoundException {
        List<Manager> managers = new ArrayList<>();
        for (String id : IDS) {
            managers.add(new Manager(id));
        }
        return managers;
    }

    private static Playlist stub() throws Exception {
        return new Playlist(new JSONObject(STUB));
    }

    private Intent intent(Manager m, String action, Object... extras) {
        Intent intent = new Intent(m.base + "action." + action).setClass(host.app, m.type);
        for (int i = 0; i < extras.length; i += 2) {
            String key = m.extra + extras[i];
            Object value = extras[i + 1];
            if (value instanceof Long) {
                intent.putExtra(key, (Long) value);
            } else if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else {
                intent.putExtra(key, (String) value);
            }
        }
        return intent;
    }

    private Intent expandIntent(Manager m, Object... more) {
        List<Object> extras = new ArrayList<>(Arrays.asList("FILES_RES_ID", R.array.expand_files,
                "TITLES_RES_ID", R.array.expand_titles, "DESCRIPTIONS_RES_ID", R.array.expand_descriptions,
                "TRACK_TYPES_RES_ID", R.array.expand_track_types));
        extras.addAll(Arrays.asList(more));
        return intent(m, "EXPAND", extras.toArray());
    }

    /**
     * Asserts the broadcasts sent since the last call, by name, and returns them.
     */
    private List<Intent> expect(Manager m, String... names) {
        List<Intent> sent = host.newBroadcasts();
        List<String> expected = new ArrayList<>();
        List<String> actions = new ArrayList<>();
        for (String name : names) {
            expected.add(m.base + "broadcast." + name);
        }
        for (Intent broadcast : sent) {
            actions.add(broadcast.getAction());
        }
        assertEquals(m.id, expected, actions);
        return sent;
    }

    private String statusOf(Manager m, Intent broadcast) {
        return broadcast.getStringExtra(m.extra + "STATUS");
    }

    private void writeFile(String name, String text) throws IOException {
        try (FileOutputStream out = host.app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void writePlaylistFile(String name, long timestamp) throws IOException {
        writeFile(name, "{\"timestamp\":" + timestamp + ",\"playlist\":" + STUB + "}");
    }

    private Playlist checkStatus(Manager m, PlaylistStatus expected) throws Exception {
        assertEquals(m.id, expected, m.status(host.app, "getStatus", "readStatus"));
        return m.current();
    }

    @Test
    public void loadSetsTheCurrentPlaylistOrSaysWhyNot() throws Exception {
        long now = System.currentTimeMillis();
        writePlaylistFile("fresh.json", now - 1000);
        writePlaylistFile("stale.json", now - 2 * DAY);
        writePlaylistFile("future.json", now + DAY);
        writeFile("broken.json", "{\"timestamp\":");
        for (Manager m : managers()) {
            m.setCurrent(null);
            host.start(intent(m, "LOAD", "FILENAME", "fresh.json"));
            assertEquals("fresh.json", expect(m, "PLAYLIST_LOADED").get(0).getStringExtra(m.extra + "FILENAME"));
            Playlist loaded = checkStatus(m, PlaylistStatus.FRESH);
            assertEquals(STUB, loaded.values.toString());
            assertEquals("Night sounds", loaded.getTitle());

            m.setCurrent(null);
            host.start(intent(m, "LOAD", "FILENAME", "stale.json"));
            assertEquals("STALE", statusOf(m, expect(m, "PLAYLIST_NOT_LOADED").get(0)));
            host.start(intent(m, "LOAD", "FILENAME", "future.json"));
            assertEquals("STALE", statusOf(m, expect(m, "PLAYLIST_NOT_LOADED").get(0)));
            host.start(intent(m, "LOAD", "FILENAME", "missing.json"));
            assertEquals("NOT_FOUND", statusOf(m, expect(m, "PLAYLIST_NOT_LOADED").get(0)));
            host.start(intent(m, "LOAD", "FILENAME", "broken.json"));
            assertEquals("ERROR_LOADING", statusOf(m, expect(m, "PLAYLIST_NOT_LOADED").get(0)));
            host.start(intent(m, "LOAD", "FILENAME", ""));
            assertEquals("ERROR_LOADING", statusOf(m, expect(m, "ERROR").get(0)));
            assertNull(checkStatus(m, PlaylistStatus.ERROR_LOADING));

            host.start(intent(m, "LOAD", "FILENAME", "stale.json", "MAX_AGE_MILLISECS", 0L));
            expect(m, "PLAYLIST_LOADED");
            assertEquals(STUB, checkStatus(m, PlaylistStatus.FRESH).values.toString());
        }
    }

    @Test
    public void expandAddsOneTrackPerArrayItemAndCanSave() throws Exception {
        for (Manager m : managers()) {
            Playlist stub = stub();
            m.setCurrent(stub);
            host.start(expandIntent(m, "FILENAME", "expanded.json", "SAVE_AFTER_EXPANDING", true));
            assertEquals("p1", expect(m, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED").get(0).getStringExtra(m.extra + "PLAYLIST_ID"));
            Playlist expanded = checkStatus(m, PlaylistStatus.SAVED);

            // Every value the new playlist holds comes from the stub, and it holds more than its id.
            JSONObject values = expanded.values;
            assertTrue(m.id, values.length() > 3);
            for (String key : toList(values.names())) {
                if (key.equals("name")) {
                    assertTrue(m.id, Arrays.asList("Night", "Night sounds", "radio").contains(values.getString(key)));
                } else if (!key.equals("tracks")) {
                    assertEquals(m.id + " " + key, String.valueOf(stub.values.get(key)), String.valueOf(values.get(key)));
                }
            }
            JSONArray tracks = expanded.getTracks();
            int added = tracks.length() - 3;
            assertTrue(m.id, added == 0 || (added == 1 && tracks.getJSONObject(0).getString("file").equals("rain.mp3")));
            assertEquals("{\"file\":\"evening.mp3\",\"title\":\"Evening\",\"description\":\"The evening track\",\"type\":\"audio\"}",
                    tracks.getJSONObject(tracks.length() - 1).toString());
            assertEquals(1, stub.getTracks().length());
            File saved = new File(host.app.getFilesDir(), "expanded.json");
            assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("evening.mp3"));
            assertTrue(saved.delete());

            // An id that names no string array (0 for a missing extra) fails the expansion.
            host.start(intent(m, "EXPAND", "FILES_RES_ID", R.array.expand_files));
            assertEquals("ERROR_EXPANDING", statusOf(m, expect(m, "ERROR").get(0)));
            assertEquals(expanded, checkStatus(m, PlaylistStatus.ERROR_EXPANDING));

            m.setCurrent(null);
            host.start(expandIntent(m));
            assertEquals("ERROR_EXPANDING", statusOf(m, expect(m, "ERROR").get(0)));
        }
    }

    private static List<String> toList(JSONArray array) throws Exception {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    @Test
    public void saveThenLoadKeepsEveryValue() throws Exception {
        for (Manager m : managers()) {
            m.setCurrent(stub());
            host.start(intent(m, "SAVE", "FILENAME", "saved.json"));
            expect(m, "PLAYLIST_SAVED");
            checkStatus(m, PlaylistStatus.SAVED);
            m.setCurrent(null);
            host.start(intent(m, "LOAD", "FILENAME", "saved.json"));
            expect(m, "PLAYLIST_LOADED");
            assertEquals(STUB, m.current().values.toString());

            m.setCurrent(null);
            host.start(intent(m, "SAVE", "FILENAME", "saved.json"));
            assertEquals("ERROR_SAVING", statusOf(m, expect(m, "ERROR").get(0)));
        }
    }

    /**
     * The worker is held while LOAD or EXPAND waits in its queue and CANCEL arrives.
     */
    private void startThenCancel(Manager m, Intent job) {
        host.hold();
        host.deliver(job);
        host.deliver(intent(m, "CANCEL"));
        host.settle();
    }

    @Test
    public void cancelStopsALoadOrAnExpansion() throws Exception {
        writePlaylistFile("fresh.json", System.currentTimeMillis());
        for (Manager m : managers()) {
            Playlist stub = stub();
            m.setCurrent(stub);
            startThenCancel(m, intent(m, "LOAD", "FILENAME", "fresh.json"));
            assertEquals("CANCELLED_LOADING", statusOf(m, expect(m, "ERROR").get(0)));
            host.destroyAll();

            startThenCancel(m, expandIntent(m));
            assertEquals("CANCELLED_EXPANDING", statusOf(m, expect(m, "ERROR").get(0)));
            host.destroyAll();
            assertEquals(stub, checkStatus(m, PlaylistStatus.CANCELLED_EXPANDING));
        }
    }

    @Test
    public void statusQueriesReadTheStoredStatus() throws Exception {
        for (Manager m : managers()) {
            for (PlaylistStatus status : new PlaylistStatus[]{PlaylistStatus.LOADING, PlaylistStatus.EXPANDING,
                    PlaylistStatus.SAVING, PlaylistStatus.SAVED}) {
                host.app.getSharedPreferences(m.base.substring(0, m.base.length() - 1), Context.MODE_PRIVATE)
                        .edit().putString("STATUS", status.name()).commit();
                boolean expanding = status == PlaylistStatus.EXPANDING;
                assertEquals(m.id, expanding, m.status(host.app, "isExpanding"));
                assertEquals(m.id, expanding || status == PlaylistStatus.LOADING,
                        m.status(host.app, "isLoading", "isLoadingOrExpanding"));
                assertEquals(m.id, expanding || status == PlaylistStatus.SAVING,
                        m.status(host.app, "isSaving", "isSavingOrExpanding"));
            }
        }
    }
}
