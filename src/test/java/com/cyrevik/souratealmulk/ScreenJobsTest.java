package com.cyrevik.souratealmulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

/** The jobs every screen offers, run on each screen in the build as Android starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Audio30923.class},
        });
    }

    private final Class<? extends Activity> screen;
    private ServiceHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private AudioService service;

    public ScreenJobsTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        host = new ServiceHost();
        controller = host.launch(screen);
        activity = controller.get();
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private String[] array(String suffix) {
        int id = activity.getResources().getIdentifier(screen.getSimpleName() + suffix, "array", activity.getPackageName());
        return activity.getResources().getStringArray(id);
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    private void tapRow(int position) {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        host.settle();
    }

    private boolean playing(int position) {
        return service.isPlaying() && service.getCurrentItem().url.equals(array("_track_files")[position]);
    }

    /** Plays on to the end of the current track. */
    private void finishTrack() {
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        host.settle();
    }

    @Test
    public void opensWithTitleTracksAndControls() {
        String[] titles = array("_track_titles");
        int id = activity.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string", activity.getPackageName());
        assertEquals(activity.getString(id), activity.getTitle().toString());
        assertEquals(titles.length, list().getAdapter().getItemCount());
        TextView firstTitle = (TextView) list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title);
        assertEquals(titles[0], firstTitle.getText().toString());
        for (int control : new int[]{R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
            assertEquals(View.VISIBLE, view(control).getVisibility());
        }
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
    }

    @Test
    public void rowTapAndPlayButtonPlayAndTheControlsFollow() {
        tapRow(1);
        assertTrue(playing(1));
        assertEquals(array("_track_titles")[1], text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(60000, ((SeekBar) view(R.id.seekbar)).getMax());
        assertEquals("1:00", text(R.id.time_total));
        assertTrue(list().findViewHolderForAdapterPosition(1).itemView.isActivated());

        menu(R.id.stop);
        click(R.id.play);
        assertTrue("play resumes the list's current track", playing(1));
    }

    @Test
    public void pauseResumeStopPreviousAndNext() {
        tapRow(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(playing(0));
        click(R.id.next);
        assertTrue(playing(1));
        click(R.id.prev);
        assertTrue(playing(0));
        menu(R.id.stop);
        assertTrue(service.isIdle());
        assertEquals("0:00", text(R.id.time_current));

        // With the service on another list, next and previous only move the highlighted row.
        Playlist other = new Playlist.PlaylistBuilder("other", "other").build();
        service.setPlaylist(other);
        click(R.id.next);
        assertTrue(list().findViewHolderForAdapterPosition(1).itemView.isActivated());
        assertTrue(service.isIdle());
        assertEquals(other, service.getPlaylist());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(1);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        seekBar.setProgress(30000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenus() {
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffle());
        assertEquals("SHUFFLE", activity.getSharedPreferences(Audio30923.SAVE_PLAYBACK_STATE, Context.MODE_PRIVATE)
                .getString(Audio30923.SHUFFLE_MODE, null));
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffle());

        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        tapRow(0);
        finishTrack();
        assertTrue("repeat one plays the track again", playing(0));

        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", activity.getSharedPreferences(Audio30923.SAVE_PLAYBACK_STATE, Context.MODE_PRIVATE)
                .getString(Audio30923.REPEAT_MODE, null));
        int last = array("_track_files").length - 1;
        tapRow(last);
        finishTrack();
        assertTrue("repeat all starts over", playing(0));

        menu(R.id.repeat_mode_off);
        tapRow(last);
        finishTrack();
        assertTrue(service.isIdle());
    }

    @Test
    public void gotoCurrentTrackAndTheTrackSurvivesPauseAndRotation() {
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        tapRow(1);
        controller.pause().resume();
        controller.recreate();
        host.settle();
        activity = controller.get();
        assertEquals(array("_track_titles")[1], text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertTrue(list().findViewHolderForAdapterPosition(1).itemView.isActivated());
        assertNotEquals(-1, service.getPlaylist().getCurrentIndex());
        assertFalse(service.isIdle());
    }
}
