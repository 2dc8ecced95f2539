/*
 * Robolectric tests that drive AudioCacheService both through start intents and through the
 * service object a ServiceHost returns, with content served by a local TestServer. setUp marks
 * external storage mounted, registers three server paths and starts recording the seven result
 * actions; tearDown closes the host and the server. Each test sends an action, waits for its
 * result broadcast, then checks the service's state for the uri, its cache path and the file on
 * disk.
 */
package com.cyrevik.souratealmulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** AudioCacheService on its intent API and its binder, as the screens use it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Actions are PREFIX + "action." + name and results are PREFIX + "broadcast." + name; send and
     * await build them the same way.
     */
    private static final String PREFIX = "com.cyrevik.souratealmulk.AudioCache.";
    private static final String FROM_URI = "com.cyrevik.souratealmulk.extra.FROM_URI";
    private static final String TO_PATH = "com.cyrevik.souratealmulk.extra.TO_PATH";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private TestServer server;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The paths serve a 4096-byte audio body, an HTML body under an .mp3 name, and a slow
        // stream that lets a download still be running when it is cancelled.
        server = new TestServer().serve("/track.mp3", "audio/mpeg", new byte[4096])
                .serve("/page.mp3", "text/html; charset=utf-8", "<html></html>")
                .serveSlowly("/endless.mp3");
        // Created before any service start in each test, so no result broadcast is missed.
        broadcasts = new Broadcasts(PREFIX + "broadcast.ALREADY_IN_CACHE", PREFIX + "broadcast.DOWNLOADING",
                PREFIX + "broadcast.DOWNLOADED", PREFIX + "broadcast.DELETED", PREFIX + "broadcast.ERROR",
                PREFIX + "broadcast.LOADED", PREFIX + "broadcast.SAVED");
    }

    @After
    public void tearDown() {
        host.close();
        server.close();
    }

    private void send(String action, String uri) {
        app.startService(new Intent(PREFIX + "action." + action, null, app, AudioCacheService.class)
                .putExtra(FROM_URI, uri));
    }

    private Intent await(String action) {
        // Any earlier broadcast of the same action already satisfies the wait, which is why tests
        // clear received before expecting that action a second time.
        host.waitFor(() -> broadcasts.last(PREFIX + "broadcast." + action) != null);
        return broadcasts.last(PREFIX + "broadcast." + action);
    }

    @Test
    public void downloadLandsAtTheGeneratedPath() {
        String uri = server.url("/track.mp3");
        send("DOWNLOAD", uri);
        Intent downloaded = await("DOWNLOADED");
        AudioCacheService cache = host.service(AudioCacheService.class);
        String path = downloaded.getStringExtra(TO_PATH);
        // The reported path must equal getPath for the uri, lie under the cache directory and hold
        // all 4096 bytes.
        assertEquals(cache.getPath(uri), path);
        assertTrue(path.startsWith(cache.getCacheDirPath()));
        assertEquals(4096, new File(path).length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void htmlReplyAndUnreachableHostEndInError() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String page = server.url("/page.mp3");
        // An HTML content type under an .mp3 url must end in ERROR, with the content type in the
        // FILE extra and no file left at the cache path.
        cache.download(page, false, false);
        Intent error = await("ERROR");
        assertTrue(error.getStringExtra("com.cyrevik.souratealmulk.extra.FILE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(page));
        assertFalse(new File(cache.getPath(page)).exists());

        broadcasts.received.clear();
        // Port 1 on the loopback address stands for an unreachable host here, so the download must
        // also end in ERROR.
        String nowhere = "http://127.0.0.1:1/track.mp3";
        cache.download(nowhere, false, false);
        await("ERROR");
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(nowhere));
    }

    @Test
    public void cachedFileIsReused() {
        String uri = server.url("/track.mp3");
        send("DOWNLOAD", uri);
        String path = await("DOWNLOADED").getStringExtra(TO_PATH);
        send("DOWNLOAD", uri);
        // A second DOWNLOAD of a cached uri reports ALREADY_IN_CACHE with the same path and leaves
        // the state READY rather than DOWNLOADED.
        Intent again = await("ALREADY_IN_CACHE");
        assertEquals(path, again.getStringExtra(TO_PATH));
        assertEquals(CacheItem.CacheState.READY, host.service(AudioCacheService.class).getStatus(uri));
    }

    @Test
    public void cancelStopsARunningDownload() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = server.url("/endless.mp3");
        app.startService(new Intent(PREFIX + "action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(FROM_URI, uri));
        // The download runs on the downloader's worker; the cancel arrives meanwhile.
        host.waitFor(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING, false);
        // Called only once the state is DOWNLOADING, so the cancel hits a running transfer rather
        // than a queued one.
        cache.cancelDownload(uri);
        host.deliver();
        host.waitFor(() -> cache.getStatus(uri) == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(uri));
        // A cancelled download ends CANCELLED, leaves nothing cached and never broadcasts
        // DOWNLOADED.
        assertNull(broadcasts.last(PREFIX + "broadcast.DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        String uri = server.url("/track.mp3");
        send("DOWNLOAD", uri);
        String path = await("DOWNLOADED").getStringExtra(TO_PATH);
        send("DELETE", uri);
        Intent deleted = await("DELETED");
        // DELETED carries the path of the file it removed.
        assertEquals(path, deleted.getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(host.service(AudioCacheService.class).isCached(uri));

        // The last screen leaves while a delete runs: the service ends before the delete reports.
        broadcasts.received.clear();
        send("DOWNLOAD", uri);
        await("DOWNLOADED");
        host.service(AudioCacheService.class).deleteCachedFile(uri);
        host.destroy(AudioCacheService.class);
        await("DELETED");
        // The file is gone even though the service was destroyed before DELETED arrived.
        assertFalse(new File(path).exists());
    }

    @Test
    public void saveAndLoadIntentsUseTheDefaultFile() {
        String uri = server.url("/track.mp3");
        send("DOWNLOAD", uri);
        await("DOWNLOADED");
        app.startService(new Intent(PREFIX + "action.SAVE_CACHE", null, app, AudioCacheService.class));
        // With no file name given, SAVE_CACHE writes com.cyrevik.souratealmulk_cache.dat.
        assertEquals("com.cyrevik.souratealmulk_cache.dat", await("SAVED").getStringExtra("com.cyrevik.souratealmulk.extra.FILENAME"));

        // A new service starts with an empty map until it loads the file.
        host.destroy(AudioCacheService.class);
        assertFalse(host.service(AudioCacheService.class).contains(uri));
        app.startService(new Intent(PREFIX + "action.LOAD_CACHE", null, app, AudioCacheService.class));
        await("LOADED");
        // After LOAD_CACHE the uri from the saved map is cached again in the new instance.
        assertTrue(host.service(AudioCacheService.class).isCached(uri));
    }

    @Test
    public void switchingSavesOneCacheAndLoadsTheOther() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = server.url("/track.mp3");
        cache.switchCache("first_cache.dat");
        await("LOADED");
        cache.download(uri, false, false);
        String path = await("DOWNLOADED").getStringExtra(TO_PATH);

        broadcasts.received.clear();
        // Switching saves the current cache under its own name, first_cache.dat, then loads
        // second_cache.dat, which does not contain the uri.
        cache.switchCache("second_cache.dat");
        assertEquals("first_cache.dat", await("SAVED").getStringExtra("com.cyrevik.souratealmulk.extra.FILENAME"));
        host.waitFor(() -> broadcasts.last(PREFIX + "broadcast.LOADED") != null);
        assertFalse(cache.contains(uri));

        broadcasts.received.clear();
        cache.switchCache("first_cache.dat");
        await("LOADED");
        // Switching back restores the entry with its original path, and leaving the second cache
        // wrote second_cache.dat in the app's files directory.
        assertTrue(cache.isCached(uri));
        assertEquals(path, cache.getPath(uri));
        assertTrue(new File(app.getFilesDir(), "second_cache.dat").exists());
    }
}
