/*
 * Checks, with a Robolectric application context, that a PlaylistStore set to CANCELLED before it
 * loads or saves stays cancelled, gives no playlist after loading, and still writes its file when
 * saving. It also checks that a PlaylistExpander builds nothing when its four arrays differ in
 * length or after cancel(), and that only cancel() marks it cancelled.
 */
package com.lorribex.zaman2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The store and expander rules that LOAD, SAVE, EXPAND and CANCEL rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aCancelledStoreStaysCancelledAndStillSaves() throws Exception {
        PlaylistStore loader = new PlaylistStore();
        loader.state = TaskState.CANCELLED;
        loader.load(context, "missing.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.createPlaylist(context));

        PlaylistStore saver = new PlaylistStore(new Playlist(new JSONObject("{\"id\":\"p1\"}")));
        saver.state = TaskState.CANCELLED;
        saver.save(context, "kept.json");
        assertTrue(saver.isCancelled());
        // The file is looked up by the same name in the app's private files directory.
        assertTrue(new File(context.getFilesDir(), "kept.json").exists());
    }

    @Test
    public void anExpanderGivesNothingForUnequalArraysOrOnceCancelled() {
        String[] two = {"a", "b"};
        String[] three = {"a", "b", "c"};
        // The third array holds two entries and the others three.
        PlaylistExpander unequal = new PlaylistExpander("p1", "Night").addTracks(three, three, two, three);
        assertNull(unequal.build());
        // Unequal lengths give null without marking the expander cancelled.
        assertFalse(unequal.isCancelled());

        PlaylistExpander cancelled = new PlaylistExpander("p1", "Night").addTracks(two, two, two, two);
        cancelled.cancel();
        assertNull(cancelled.build());
        assertTrue(cancelled.isCancelled());
    }
}
