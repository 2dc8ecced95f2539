/*
 * Runs one shared set of behaviour tests against each of ten screen activities; the parameterized
 * Robolectric runner builds one instance of the class per screen. Before each test, setUp starts a
 * local server that answers with audio bytes and a two-episode RSS feed, launches the screen
 * through a ServiceHost and takes its AudioService. Expected titles, types and files come from
 * each screen's own string arrays, looked up by the screen's class name. Tests act through views,
 * the options menu and numbered context menu groups, and the helpers call host.settle() after each
 * action before any view or service state is read.
 */
package com.cyrevik.souratealmulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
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
import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

/** The jobs every screen offers, run on each screen in the build as Android starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * The "{0}" name pattern puts each screen's class into the test names, so a failure shows
     * which screen broke; every test below runs once per entry in the list.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Audio30923.class},
                {Audio30924.class},
                {Audio30925.class},
                {Audio30926.class},
                {Audio30927.class},
                {Audio30928.class},
                {Audio30929.class},
                {Audio30930.class},
                {Audio30931.class},
                {Audio30932.class},
        });
    }

    /** Every feed of the data: two episodes. */
    static final String FEED = "<rss version=\"2.0\"><channel><title>Tafsir</title>"
            + "<item><title>Episode 1</title><description>Verses 1-15</description>"
            + "<enclosure url=\"http://example.org/podcast/episode1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Episode 2</title><description>Verses 16-30</description>"
            + "<enclosure url=\"http://example.org/podcast/episode2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    /**
     * The live-stream tests check this page against the info dialog: 12 and 9 must appear in the
     * listeners line, 128 must appear as the bitrate, and the trailing name must appear under the
     * stream's title.
     */
    static final String STATUS_PAGE = "<html><body>12,1,40,100,9,128,Surah Al-Mulk</body></html>";

    /**
     * The screen class under test; it also supplies the prefix for resource names, the saved
     * playlist file name and the manager class name.
     */
    private final Class<? extends Activity> screen;
    private TestServer server;
    private ServiceHost host;
    private ActivityController<? extends Activity> controller;
    /**
     * Reassigned after each recreate or relaunch, because the helpers read views from this field
     * and would otherwise query a destroyed activity.
     */
    private Activity activity;
    private AudioService service;

    public ScreenJobsTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    /**
     * Runs before every test, so each test starts with a fresh server, a fresh host and a newly
     * launched screen whose AudioService is already bound.
     */
    @Before
    public void setUp() throws Exception {
        // The data's remote host: stream status pages, and audio for every other path.
        server = new TestServer().serve("/", "audio/mpeg", new byte[2048])
                .serve("/podcast/feed.xml", "application/rss+xml", FEED).asProxy();
        // The host owns the launched activity and its services; tearDown closes it before the
        // server so nothing still running is left without a server to answer it.
        host = new ServiceHost();
        controller = host.launch(screen);
        activity = controller.get();
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        host.close();
        server.close();
    }

    /**
     * Builds names such as "<Screen>_track_titles". If a screen lacks the array, getIdentifier
     * returns 0 and getStringArray throws Resources.NotFoundException, which fails the test.
     */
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

    /** The row's view, scrolled into sight. */
    private View row(int position) {
        list().scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapRow(int position) {
        row(position).performClick();
        host.settle();
    }

    /** The first track of that type in the screen's data. */
    private int trackOfType(String type) {
        // indexOf returns -1 when the screen has no track of that type, and the assertion then
        // fails with a message naming the missing type instead of a later index error.
        int index = Arrays.asList(array("_track_types")).indexOf(type);
        assertNotEquals("a " + type + " track", -1, index);
        return index;
    }

    /** Builds the row's context menu as a long press does; null when it lacks that entry. */
    private MenuItem contextItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Picks the entry of a row's context menu. */
    private void pick(int position, int group) {
        // Asserting non-null first makes a missing entry fail here rather than as a
        // NullPointerException inside onContextItemSelected.
        MenuItem item = contextItem(position, group);
        assertNotNull(item);
        activity.onContextItemSelected(item);
        host.settle();
    }

    /** The track info dialog, once it shows. */
    private Dialog trackInfoDialog() {
        // Waits until the newest dialog is a showing AlertDialog, because the progress dialog that
        // comes first is also the latest dialog while the info is being fetched.
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Closes the track info dialog with its button. Robolectric prepares a managed dialog only
     * when it creates it, where Android prepares it at each showing: removing it lets the next
     * showing be prepared as on a device.
     */
    private void closeTrackInfo(Dialog dialog) {
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle();
        activity.removeDialog(2);
    }

    /**
     * A hidden field reads as "", so tests can expect "" for tags or status lines that a screen
     * does not show, as in the artist and stream status checks.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** The system's "modify system settings" switch for the app. */
    private void allowWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this process's uid and package; MODE_ERRORED stands
        // for the switch being off, which makes the screen send the user to the system settings.
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private String shared() {
        // Takes the next activity the screen started and requires it to be a send intent, so a
        // share that started something else fails here.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private boolean playing(int position) {
        // Playing means the service is playing and its current item has the same URL as the
        // adapter row, so a different track, or any track while paused, returns false.
        return service.isPlaying() && service.getCurrentItem().url.equals(((PlaylistAdapter) list().getAdapter()).getItem(position).url);
    }

    /** Plays on to the end of the current track. */
    private void finishTrack() {
        // Tracks here are one minute long (the seek bar max asserted elsewhere is 60000), so
        // advancing the main looper by 61 seconds carries playback past the end and into the
        // completion logic.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        host.settle();
    }

    @Test
    public void opensWithTitleTracksAndControls() {
        String[] titles = array("_track_titles");
        // Each feed track adds one row to the expected count. For example, 6 titles with one feed
        // track give 7 rows.
        int feeds = java.util.Collections.frequency(Arrays.asList(array("_track_types")), "feed");
        int id = activity.getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string", activity.getPackageName());
        assertEquals(activity.getString(id), activity.getTitle().toString());
        assertEquals(titles.length + feeds, list().getAdapter().getItemCount());
        TextView firstTitle = (TextView) row(0).findViewById(R.id.title);
        assertEquals(titles[0], firstTitle.getText().toString());
        // Checks each transport control in turn; pause is checked apart because it must be hidden
        // while nothing plays.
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
        // The test tracks last 60000 ms, which the total time label formats as "1:00".
        assertEquals(60000, ((SeekBar) view(R.id.seekbar)).getMax());
        assertEquals("1:00", text(R.id.time_total));
        assertTrue(row(1).isActivated());

        // After a stop, the play button must restart the row that was current in the list rather
        // than do nothing.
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
        assertTrue(row(1).isActivated());
        assertTrue(service.isIdle());
        assertEquals(other, service.getPlaylist());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(1);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // setProgress alone does not report a user change, so the test calls the listener itself
        // with fromUser true, as a finger drag would.
        seekBar.setProgress(30000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();
        // 30000 ms is half the one-minute track and shows as "0:30".
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenus() {
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffle());
        // Reads the saved mode through Audio30923's preference keys for every screen, so all
        // screens are expected to save under those same names.
        assertEquals("SHUFFLE", activity.getSharedPreferences(Audio30923.SAVE_PLAYBACK_STATE, Context.MODE_PRIVATE)
                .getString(Audio30923.SHUFFLE_MODE, null));
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffle());

        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The repeat icon is checked by the drawable resource it was created from, confirming that
        // the repeat-one image replaced the default.
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        tapRow(0);
        finishTrack();
        assertTrue("repeat one plays the track again", playing(0));

        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", activity.getSharedPreferences(Audio30923.SAVE_PLAYBACK_STATE, Context.MODE_PRIVATE)
                .getString(Audio30923.REPEAT_MODE, null));
        // Starting on the last row means that, once the track finishes, repeat all has to wrap to
        // row 0 and repeat off has to leave the service idle.
        int last = list().getAdapter().getItemCount() - 1;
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
        // Run before any track is chosen, so the screen must answer with the no-current-track
        // toast.
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        tapRow(1);
        // Pause and resume come first, then a full recreate; the new activity must rebuild the
        // title, the pause button and the highlighted row from the service.
        controller.pause().resume();
        controller.recreate();
        host.settle();
        activity = controller.get();
        assertEquals(array("_track_titles")[1], text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertTrue(row(1).isActivated());
        assertNotEquals(-1, service.getPlaylist().getCurrentIndex());
        assertFalse(service.isIdle());
    }

    @Test
    public void trackInfoForAnAssetARemoteFileAndALiveStream() {
        // Registered before the pick so the live track's status request finds a page; without it,
        // the root route would answer with audio.
        server.serve("/7.html", "text/html", STATUS_PAGE);
        String[] titles = array("_track_titles");
        String[] descriptions = array("_track_descriptions");
        int asset = trackOfType("asset");
        pick(asset, 6);
        // The first fetch covers an asset, then a remote file, then a live stream, closing each
        // dialog so that the next pick prepares a fresh one.
        Dialog dialog = trackInfoDialog();
        // Audio30929 titles a file by its title tag, which the asset lacks.
        assertEquals(screen.getSimpleName().equals("Audio30929") ? activity.getString(R.string.track_has_no_title) : titles[asset],
                text(dialog, R.id.title_text));
        assertEquals(descriptions[asset], text(dialog, R.id.description_text));
        closeTrackInfo(dialog);

        int remote = trackOfType("remote");
        pick(remote, 6);
        assertEquals(descriptions[remote], text(trackInfoDialog(), R.id.description_text));
        closeTrackInfo(trackInfoDialog());

        int live = trackOfType("live");
        pick(live, 6);
        dialog = trackInfoDialog();
        // The expected title is the track title, two line separators, then the name taken from the
        // status page.
        assertEquals(titles[live] + System.lineSeparator() + System.lineSeparator() + "Surah Al-Mulk", text(dialog, R.id.title_text));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_bitrate, 128)));

        // The dialog comes back after rotation.
        controller.recreate();
        host.settle();
        activity = controller.get();
        assertEquals(status, text(trackInfoDialog(), R.id.shoutcast_text));

        // A rotation while an asset's info is fetched: Android shows and prepares the progress
        // dialog again before the list is back (Robolectric leaves that to the test).
        closeTrackInfo(trackInfoDialog());
        activity.onContextItemSelected(contextItem(asset, 6));
        controller.recreate();
        activity = controller.get();
        activity.showDialog(3);
        host.settle();
        // The list must come back to its full size even though the rotation happened while the
        // asset's info was still being fetched.
        int feeds = java.util.Collections.frequency(Arrays.asList(array("_track_types")), "feed");
        assertEquals(titles.length + feeds, list().getAdapter().getItemCount());
    }

    @Test
    public void fileTagsShowWhereTheScreenShowsThem() {
        // Metadata is registered under the exact data source built from the track's URL, so the
        // retriever returns the artist only for that file.
        int remote = trackOfType("remote");
        String url = array("_track_files")[remote];
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new java.util.HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "A reciter");
        pick(remote, 6);
        // Only these screens put file tags in the dialog; the others must leave the artist field
        // hidden, which text() reads as "".
        boolean showsTags = Arrays.asList("Audio30924", "Audio30926", "Audio30927", "Audio30928", "Audio30929")
                .contains(screen.getSimpleName());
        assertEquals(showsTags ? "A reciter" : "", text(trackInfoDialog(), R.id.artist_text));
    }

    @Test
    public void anUnreadableAssetStillEndsInTheDialog() throws Exception {
        // The saved list names an asset the app does not have.
        controller.pause().stop().destroy();
        host.settle();
        File saved = activity.getFileStreamPath(playlistFile());
        // Inserts the missing asset as the first JSON item, which makes it row 0 for the pick
        // below.
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).replaceFirst("\"items\":\\[",
                "\"items\":[{\"url\":\"audio/missing.wav\",\"title\":\"Missing\",\"description\":\"Gone\",\"type\":\"ASSET\"},");
        Files.write(saved.toPath(), json.getBytes(StandardCharsets.UTF_8));
        controller = host.launch(screen);
        activity = controller.get();
        pick(0, 6);
        // Each screen handles the failed read its own way; the default branch expects a dialog
        // that still shows the saved title and description.
        switch (screen.getSimpleName()) {
            case "Audio30925":
                // This screen says so with a toast instead.
                assertEquals(activity.getString(R.string.track_info_not_available), ShadowToast.getTextOfLatestToast());
                return;
            case "Audio30929":
                assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
                return;
            case "Audio30926":
            case "Audio30930":
                // These screens only close the progress dialog.
                assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
                return;
            default:
                break;
        }
        Dialog dialog = trackInfoDialog();
        assertEquals("Missing", text(dialog, R.id.title_text));
        assertEquals("Gone", text(dialog, R.id.description_text));
    }

    @Test
    public void aStreamWithoutStatusPageShowsItsOwnInfo() {
        // This host answers the status page with audio: no status.
        int live = trackOfType("live");
        String name = screen.getSimpleName();
        // setUp serves audio for the status path, so the fetch gets no status data and the dialog
        // must fall back to the track's own title with an empty status line.
        pick(live, 6);
        if (name.equals("Audio30925")) {
            // Its stream listener takes a missing status for an error: a toast and no dialog.
            String notAvailable = activity.getString(R.string.track_info_not_available);
            host.waitFor(() -> notAvailable.equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
            return;
        }
        Dialog dialog = trackInfoDialog();
        assertEquals(array("_track_titles")[live], text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
        // The stream is picked a second time to count status requests: most screens fetch again,
        // giving 2 hits, while two screens keep the failure and stay at 1.
        closeTrackInfo(dialog);
        pick(live, 6);
        trackInfoDialog();
        // Audio30928 and Audio30932 remember the stream whose status failed and do not fetch it again.
        assertEquals(name.equals("Audio30928") || name.equals("Audio30932") ? 1 : 2, server.hits("/7.html"));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() throws InterruptedException {
        // serveLate delays the status page, so the progress dialog is still the latest dialog when
        // the test cancels it.
        server.serveLate("/7.html", "text/html", STATUS_PAGE);
        int live = trackOfType("live");
        pick(live, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        // The status page answers after a second; the cancelled fetch must not show it.
        Thread.sleep(1500);
        host.settle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void setAsRingtoneNotificationAndAlarm() {
        int asset = trackOfType("asset");
        // Starting with the switch off makes the ringtone pick go through both gates in order:
        // system settings first, then storage permission.
        allowWriteSettings(false);
        pick(asset, 1);
        // The screen asks for the system settings permission first.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        allowWriteSettings(true);
        // The result is delivered only after the switch is turned on, so the screen sees
        // permission granted and moves on to the storage request.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Then for storage; the request resumes when granted.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        // With both permissions now held, the notification and alarm entries set their sounds at
        // once, with no further prompts.
        pick(asset, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        pick(asset, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void setAsSoundRefusals() {
        int asset = trackOfType("asset");
        allowWriteSettings(true);
        // Storage refused: the request is dropped.
        pick(asset, 3);
        // Denied storage for the alarm request, code 3, must leave the default alarm unset.
        activity.onRequestPermissionsResult(3, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage removed, the screen must refuse with a toast naming the sound type instead
        // of writing the file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(asset, 2);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted again so that the only reason left to refuse is that the track is a
        // live stream.
        pick(trackOfType("live"), 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // A device without telephony offers no ringtone, and refuses one set meanwhile.
        MenuItem ringtone = contextItem(asset, 1);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextItem(asset, 1));
        activity.onContextItemSelected(ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareFromTheMenuAndTheRowMenu() {
        String[] titles = array("_track_titles");
        String[] files = array("_track_files");
        String appName = activity.getString(R.string.app_name);
        // With nothing played yet, the shared text names the app.
        menu(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, appName), shared());

        int remote = trackOfType("remote");
        tapRow(remote);
        menu(R.id.share);
        // A remote track is shared with its title followed by a space and its URL.
        assertEquals(activity.getString(R.string.listening_to, titles[remote]) + " " + files[remote], shared());

        // After a stop, sharing still names the last played track, so the screen keeps that track
        // after playback ends.
        menu(R.id.stop);
        menu(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, titles[remote]) + " " + files[remote], shared());
        int asset = trackOfType("asset");
        // Group 4 shares an asset row with its title only and no URL.
        pick(asset, 4);
        assertEquals(activity.getString(R.string.listening_to, titles[asset]), shared());
    }

    /** The manager's slot for the list it loads, expands and saves (the screens' managers name it each their way). */
    private void setLoadedPlaylist(Playlist playlist) throws Exception {
        // Scans every declared method and invokes each static setter whose name matches
        // set...Playlist and takes one Playlist, since the screens' managers name it differently;
        // invoke(null) only works because the setters are static.
        for (java.lang.reflect.Method method : managerClass().getDeclaredMethods()) {
            if (method.getName().matches("set\\w*Playlist") && Arrays.equals(method.getParameterTypes(), new Class<?>[]{Playlist.class})) {
                method.invoke(null, playlist);
            }
        }
    }

    private String playlistFile() {
        return screen.getSimpleName() + "_playlist.json";
    }

    /**
     * Read from the toolbar menu each time, because the action view's expanded state is what shows
     * the spinner.
     */
    private MenuItem refreshItem() {
        return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void theListIsExpandedSavedReloadedAndRefreshed() throws Exception {
        // Launch fetched the feed exactly once and saved the expanded list to the screen's file.
        assertEquals(1, server.hits("/podcast/feed.xml"));
        assertTrue(activity.getFileStreamPath(playlistFile()).exists());
        ShadowLooper.idleMainLooper();
        assertFalse(refreshItem().isActionViewExpanded());

        // The refresh item expands the list again, with a spinner while it runs.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refreshItem().isActionViewExpanded());
        host.settle();
        assertFalse(refreshItem().isActionViewExpanded());
        assertEquals(2, server.hits("/podcast/feed.xml"));

        // An expansion error ends the spinner too.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Clearing the manager's loaded list while the refresh is pending makes the expansion
        // fail, and the spinner must still collapse.
        setLoadedPlaylist(null);
        host.settle();
        assertFalse(refreshItem().isActionViewExpanded());

        // The next start takes the saved list while it is under a day old, and expands it again later.
        controller.pause().stop().destroy();
        controller = host.launch(screen);
        // Still 2 fetches: the fresh saved list is reused instead of fetching the feed.
        assertEquals(2, server.hits("/podcast/feed.xml"));
        controller.pause().stop().destroy();
        host.settle();
        File saved = activity.getFileStreamPath(playlistFile());
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // 2 × 86400000 ms is two days, past the one-day age that triggers a new expansion, so this
        // launch must fetch again and reach 3 hits.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        Files.write(saved.toPath(), json.replaceFirst("\"saved\":\\d+", "\"saved\":" + twoDaysAgo).getBytes(StandardCharsets.UTF_8));
        controller = host.launch(screen);
        assertEquals(3, server.hits("/podcast/feed.xml"));
        activity = controller.get();
        int feeds = java.util.Collections.frequency(Arrays.asList(array("_track_types")), "feed");
        // After the new expansion, each file plus one per feed track makes up the rows.
        assertEquals(array("_track_files").length + feeds, list().getAdapter().getItemCount());
    }

    @Test
    public void theManagerCancelsAnExpansionOnItsIntent() {
        // The late feed keeps the manager waiting, which gives the cancel a window.
        server.serveLate("/podcast/feed.xml", "application/rss+xml", FEED);
        String manager = "com.cyrevik.souratealmulk." + screen.getSimpleName() + ".PlaylistManager";
        // Records the manager's error and expanded broadcasts, so the test can check that only an
        // error arrived.
        Broadcasts errors = new Broadcasts(manager + ".broadcast.ERROR", manager + ".broadcast.PLAYLIST_EXPANDED");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Taken before the wait so that the wait ends once a new fetch starts, and not on the one
        // made at launch.
        int fetches = server.hits("/podcast/feed.xml");
        // The cancel comes while the manager waits for the feed.
        host.waitFor(() -> server.hits("/podcast/feed.xml") > fetches, false);
        // The cancel is sent as a service intent to the manager class, with the action name built
        // from the manager's prefix.
        activity.startService(new Intent(manager + ".action.CANCEL", null, activity, managerClass()));
        host.settle();
        // The manager records the cancel in preferences named after itself and reports it in the
        // error broadcast's STATUS extra, never as an expansion.
        assertEquals("CANCELLED_EXPANDING", activity.getSharedPreferences(manager, Context.MODE_PRIVATE).getString("STATUS", null));
        assertNull(errors.last(manager + ".broadcast.PLAYLIST_EXPANDED"));
        assertEquals("CANCELLED_EXPANDING",
                errors.last(manager + ".broadcast.ERROR").getStringExtra("com.cyrevik.souratealmulk.PlaylistManager.extra.STATUS"));
    }

    @SuppressWarnings("unchecked")
    private Class<? extends android.app.Service> managerClass() {
        try {
            return (Class<? extends android.app.Service>) Class.forName(screen.getName() + "_PlaylistManager");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void choicesAndThePlayingTrackSurviveAReload() {
        click(R.id.indicator_shuffle);
        menu(R.id.repeat_mode_all);
        tapRow(1);
        String url = service.getCurrentItem().url;
        Playlist before = service.getPlaylist();
        // The refresh menu replaces the service's Playlist object; the new one must keep the
        // playing URL, keep playback running and keep the shuffle and repeat choices.
        menu(R.id.refresh);
        Playlist after = service.getPlaylist();
        assertNotSame(before, after);
        assertEquals(url, after.get().url);
        assertTrue(service.isPlaying());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, after.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, after.repeatMode);
    }

    @Test
    public void downloadsFromTheRowMenu() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        int remote = trackOfType("remote");
        String url = array("_track_files")[remote];
        // Group 12 downloads the remote track; the cache must then hold a file that exists on
        // disk, and the row must show the downloaded state.
        pick(remote, 12);
        host.waitFor(() -> cache.isCached(url));
        File file = new File(cache.getPath(url));
        assertTrue(file.exists());
        assertEquals(activity.getString(R.string.cache_state_downloaded),
                ((TextView) row(remote).findViewById(R.id.cache_state)).getText().toString());
        // Group 19 removes the download, and the file must be gone from disk.
        pick(remote, 19);
        host.waitFor(() -> !cache.isCached(url));
        assertFalse(file.exists());

        // Group 11 plays from the row menu; with the file cached earlier, the service must play a
        // local copy rather than stream.
        pick(remote, 11);
        host.waitFor(() -> service.isPlaying());
        assertTrue(playing(remote));
        assertFalse("plays the downloaded copy", service.isStreaming());
        pick(remote, 16);
        assertTrue(service.isPaused());
        pick(remote, 14);
        assertTrue(playing(remote));
        // The seek to 20 s gives the next pick, group 18, something to rewind; a position under
        // one second means it went back to the start.
        service.seekTo(20000);
        host.settle();
        pick(remote, 18);
        assertTrue("rewound", service.getPosition() < 1000);
        pick(remote, 17);
        assertTrue(service.isIdle());
        pick(remote, 15);
        assertTrue(playing(remote));

        // A running download is cancelled.
        server.serveSlowly("/podcast/episode2.mp3");
        // The last row is taken to be the second feed episode, whose path was just slowed.
        int episode = list().getAdapter().getItemCount() - 1;
        String episodeUrl = ((PlaylistAdapter) list().getAdapter()).getItem(episode).url;
        activity.onContextItemSelected(contextItem(episode, 12));
        host.waitFor(() -> cache.getStatus(episodeUrl) == CacheItem.CacheState.DOWNLOADING, false);
        activity.onContextItemSelected(contextItem(episode, 13));
        host.deliver();
        host.waitFor(() -> cache.getStatus(episodeUrl) == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(episodeUrl));
    }

    @Test
    public void theCacheMapIsSavedWhenTheScreenLeavesAndLoadedWhenItComesBack() {
        int remote = trackOfType("remote");
        String url = array("_track_files")[remote];
        pick(remote, 12);
        host.waitFor(() -> host.service(AudioCacheService.class).isCached(url));
        // Destroying the activity and then the cache service must write "<screen>_cache.dat", and
        // the next launch must load it, so the URL still counts as cached.
        controller.pause().stop().destroy();
        host.destroy(AudioCacheService.class);
        assertTrue(activity.getFileStreamPath(screen.getSimpleName() + "_cache.dat").exists());

        controller = host.launch(screen);
        assertTrue(host.service(AudioCacheService.class).isCached(url));
    }
}
