/*
 * Tests the FileDownloader service and HttpDownloader against a LocalWeb server. Each test gets a
 * new server, a Broadcasts collector for the downloader's five actions and a "music" folder in app
 * storage as the target. The service does its work on a worker thread, so its tests wait on
 * broadcasts.await; the HttpDownloader tests call download directly with a recording Listener and
 * check what it was told. Server counters and latches (requests, slowRequested, release) show
 * whether and when a request reached it.
 */
package com.mivorio.dev774470.app880277;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    static final String PREFIX = "com.mivorio.dev774470.app880277.FileDownloader.broadcast.";
    static final String EXTRA = "com.mivorio.dev774470.app880277.extra.";

    private LocalWeb web;
    private Broadcasts broadcasts;
    private File folder;

    @Before
    public void setUp() throws IOException {
        web = new LocalWeb();
        broadcasts = new Broadcasts(PREFIX + "DOWNLOADING", PREFIX + "PROGRESS", PREFIX + "DOWNLOADED",
                PREFIX + "ERROR", PREFIX + "CANCELLED");
        folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "music");
        folder.mkdirs();
    }

    @After
    public void tearDown() {
        broadcasts.unregister();
        web.stop();
    }

    /**
     * TO_PATH is the folder; the file takes its name from the URI's last segment, and the extra
     * "tag" is carried back on every broadcast.
     */
    private Intent request(String path) {
        return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", web.url(path))
                .putExtra(EXTRA + "TO_PATH", folder.getAbsolutePath())
                .putExtra("tag", "request 7");
    }

    // Starts the downloader as the app does; it works on its own worker thread.
    private static ServiceController<FileDownloader> start(Intent intent) {
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void aFileArrivesWholeWithProgressIntoTheFolderUnderTheUrisName() throws Exception {
        start(request("/a/song.mp3"));
        Intent done = broadcasts.await(PREFIX + "DOWNLOADED");
        File file = new File(folder, "song.mp3");
        assertEquals(file.getAbsolutePath(), done.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(LocalWeb.SONG, Files.readAllBytes(file.toPath()));

        // Exactly two PROGRESS reports, between DOWNLOADING and DOWNLOADED.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), broadcasts.actions());
        Intent progress = broadcasts.find(PREFIX + "PROGRESS");
        assertEquals(LocalWeb.SONG.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        // find gives the first PROGRESS, and even that one already counts at least 2097152 bytes.
        assertTrue(progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0) >= 2097152);
        for (Intent intent : broadcasts.received)
            assertEquals("request 7", intent.getStringExtra("tag"));
    }

    @Test
    public void anHtmlAnswerWhereHtmlIsUnacceptableGivesErrorAndNoFile() throws Exception {
        ArrayList<String> unacceptable = new ArrayList<>(Arrays.asList("text/html"));
        start(request("/page.html").putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", unacceptable));
        // The server answers with HTML, which this request lists as unacceptable; the error names
        // the type and no file is left.
        assertTrue(broadcasts.await(PREFIX + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(folder, "page.html").exists());
        assertNull(broadcasts.find(PREFIX + "DOWNLOADED"));
    }

    @Test
    public void anExistingFileIsKeptWhenOverwriteIsFalse() throws Exception {
        File file = new File(folder, "song.mp3");
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        // With OVERWRITE false, the existing 3-byte file is kept, DOWNLOADED still reports its
        // path, and the server gets no request.
        start(request("/song.mp3").putExtra(EXTRA + "OVERWRITE", false));
        assertEquals(file.getAbsolutePath(), broadcasts.await(PREFIX + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(0, web.requests.get());
        assertEquals(3, file.length());
    }

    @Test
    public void aRequestWithoutItsAddressOrTargetGivesError() throws Exception {
        Intent request = request("/song.mp3");
        // Without TO_PATH the request fails with error_invalid_parameters before contacting the
        // server.
        request.removeExtra(EXTRA + "TO_PATH");
        start(request);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
                broadcasts.await(PREFIX + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(0, web.requests.get());
    }

    @Test
    public void aCancelForTheRunningUriCancelsIt() throws Exception {
        ServiceController<FileDownloader> downloader = start(request("/slow.mp3"));
        // Waits until the server has the request, so the cancel arrives mid-download; release then
        // lets the server go on.
        assertTrue(web.slowRequested.await(10, TimeUnit.SECONDS));
        downloader.withIntent(new Intent("com.mivorio.dev774470.app880277.FileDownloader.action.CANCEL")
                .putExtra(EXTRA + "FROM_URI", web.url("/slow.mp3"))).startCommand(0, 2);
        web.release();
        assertEquals(web.url("/slow.mp3"), broadcasts.await(PREFIX + "CANCELLED").getStringExtra(EXTRA + "FROM_URI"));
        // The pause and idle give a late DOWNLOADED time to arrive, so its absence means the
        // cancel stopped the download.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(broadcasts.find(PREFIX + "DOWNLOADED"));
    }

    @Test
    public void aCancelForAnotherUriOrAnOlderRunLeavesItRunning() throws Exception {
        // The run carries TIMESTAMP 200; a cancel for another URI and one with the older timestamp
        // 100 are both ignored, so the download finishes with no CANCELLED or ERROR.
        ServiceController<FileDownloader> downloader = start(request("/slow.mp3").putExtra(EXTRA + "TIMESTAMP", 200L));
        assertTrue(web.slowRequested.await(10, TimeUnit.SECONDS));
        downloader.withIntent(new Intent("com.mivorio.dev774470.app880277.FileDownloader.action.CANCEL")
                .putExtra(EXTRA + "FROM_URI", web.url("/other.mp3"))).startCommand(0, 2);
        downloader.withIntent(new Intent("com.mivorio.dev774470.app880277.FileDownloader.action.CANCEL")
                .putExtra(EXTRA + "FROM_URI", web.url("/slow.mp3")).putExtra(EXTRA + "TIMESTAMP", 100L)).startCommand(0, 3);
        web.release();
        broadcasts.await(PREFIX + "DOWNLOADED");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(broadcasts.find(PREFIX + "CANCELLED"));
        assertNull(broadcasts.find(PREFIX + "ERROR"));
    }

    /**
     * Records what HttpDownloader tells its listener; stops after stopAfter reports.
     */
    static final class Listener implements HttpDownloader.ProgressListener {
        /**
         * Every progress value in call order; the report interval asked for is 1024 * 1024 bytes.
         */
        final List<Long> reports = new ArrayList<>();
        long total;
        int stopAfter = Integer.MAX_VALUE;

        @Override public int getReportInterval() { return 1024 * 1024; }
        /**
         * Returning true asks the download to stop; with stopAfter at Integer.MAX_VALUE that never
         * happens.
         */
        @Override public boolean onProgress(long progress) { reports.add(progress); return reports.size() >= stopAfter; }
        @Override public void setTotalBytes(long totalBytes) { total = totalBytes; }
    }

    @Test
    public void httpDownloaderReportsAtEachIntervalAndAtTheEnd() throws Exception {
        Listener listener = new Listener();
        File file = new File(folder, "x.mp3");
        HttpDownloader.download(web.url("/song.mp3"), file, "audio/*", null, listener);
        assertEquals(LocalWeb.SONG.length, listener.total);
        // Three reports with a 1 MiB interval: the first in [1048576, 2097152), the second in
        // [2097152, 3145728), and the last the full length.
        assertEquals(3, listener.reports.size());
        for (int i = 0; i < 2; i++)
            assertTrue(listener.reports.get(i) >= (i + 1) * 1024 * 1024 && listener.reports.get(i) < (i + 2) * 1024 * 1024);
        assertEquals(LocalWeb.SONG.length, (long) listener.reports.get(2));
        assertEquals(LocalWeb.SONG.length, file.length());
    }

    @Test
    public void httpDownloaderRefusesFailuresAndUnacceptableTypes() {
        // Each case pairs a path with a text the IOException message must contain: a missing page
        // gives 404 and an HTML page gives its type; neither leaves a file.
        String[][] cases = { { "/missing", "404" }, { "/page.html", "text/html" } };
        for (String[] refused : cases) {
            File file = new File(folder, "refused");
            try {
                HttpDownloader.download(web.url(refused[0]), file, null, Arrays.asList("text/html"), new Listener());
                fail("downloaded " + refused[0]);
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(refused[1]));
            }
            assertFalse(file.exists());
        }
    }

    @Test
    public void httpDownloaderStopsWhenTheListenerSaysSo() throws Exception {
        Listener listener = new Listener();
        // The listener stops the download at its first report, short of the full length, and the
        // partial file is removed.
        listener.stopAfter = 1;
        File file = new File(folder, "stopped.mp3");
        HttpDownloader.download(web.url("/song.mp3"), file, null, null, listener);
        assertEquals(1, listener.reports.size());
        assertTrue(listener.reports.get(0) < LocalWeb.SONG.length);
        assertFalse(file.exists());
    }
}
