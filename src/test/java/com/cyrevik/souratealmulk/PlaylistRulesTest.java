/*
 * Robolectric tests of Playlist rules. One walks a shuffled three-track list until advancing
 * stops, then checks manual next, repeat-one and previous at the start. The other saves a list
 * with PlaylistLoader, reads it back, and checks how open reacts to unparseable content and to a
 * missing file.
 */
package com.cyrevik.souratealmulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

/** The rules the screens' lists rest on: play order, and reading a saved list back. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    private static Playlist threeTracks() {
        String[] files = {"a.mp3", "b.mp3", "c.mp3"};
        // Each of the three tracks gets its file name in the first three parallel arrays and the
        // type "asset".
        return new Playlist.PlaylistBuilder("id", "title")
                .addTracks(files, files, files, new String[]{"asset", "asset", "asset"}).build();
    }

    @Test
    public void playOrderFollowsShuffleAndRepeat() {
        Playlist playlist = threeTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // COMPLETED returns false once the shuffled order is used up, and each index reached must
        // be new, so three distinct indices show each track played exactly once.
        while (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue("each track once", played.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, played.size());
        // The user's next goes round; repeat one stays on the track at its end.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        int current = playlist.getCurrentIndex();
        // With ONE_TRACK, completing a track returns true and keeps the same index.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(current, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(0);
        // In SEQUENTIAL mode, previous from index 0 wraps to index 2.
        assertTrue(playlist.previous());
        assertEquals("previous from the first goes to the last", 2, playlist.getCurrentIndex());
    }

    @Test
    public void aSavedListComesBackAndABrokenOneFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(2);
        new Playlist.PlaylistLoader(playlist).save(app, "list.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "list.json");
        assertFalse(loader.hasFailed());
        // The saved time must fall within a minute of now.
        assertTrue(System.currentTimeMillis() - loader.savedTimeMillis < 60000);
        Playlist read = loader.read(app);
        assertTrue(read.isSameAs(playlist));
        // The current index 2 was saved, so the track read back is "c.mp3".
        assertEquals("c.mp3", read.get().url);

        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a list".getBytes("UTF-8"));
        }
        loader = new Playlist.PlaylistLoader();
        loader.open(app, "broken.json");
        // Unparseable content does not make open throw; it sets hasFailed instead.
        assertTrue(loader.hasFailed());
        try {
            // A missing file makes open throw FileNotFoundException, unlike a broken one.
            new Playlist.PlaylistLoader().open(app, "missing.json");
            throw new AssertionError("a missing list is not found");
        } catch (FileNotFoundException expected) {
            // the manager reports NOT_FOUND
        }
    }
}
