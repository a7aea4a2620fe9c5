/*
 * Tests FileDownloader and FileFetcher against the CacheTestSupport loopback server. Downloads are
 * started by intent with a source URL, a target under the files directory and a timestamp, and
 * CANCEL intents carry a URL and a timestamp. The tests wait on the server's slowStarted semaphore
 * to send cancels while a /slow download is parked, then check the recorded broadcasts and the
 * files left behind. The FileFetcher tests call fetch directly, with a callback or with nulls.
 */
package com.mivorio.dev872461.app1074912;

import static com.mivorio.dev872461.app1074912.CacheTestSupport.P;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Prefix of every FileDownloader broadcast action the fixture records.
     */
    private static final String FD = P + "FileDownloader.broadcast.";
    private CacheTestSupport s;
    private File dir;

    @Before
    public void setUp() throws Exception {
        s = new CacheTestSupport(FD + "DOWNLOADED", FD + "CANCELLED", FD + "ERROR");
        dir = s.app.getFilesDir();
    }

    @After
    public void tearDown() {
        s.close();
    }

    /**
     * The target file sits under the files directory at the same path as the URL, so "/slow1.mp3"
     * is written to files/slow1.mp3.
     */
    private void download(String path, long timestamp) {
        s.start(FileDownloader.class, new Intent(s.app, FileDownloader.class)
            .putExtra(FileDownloader.EXTRA.FROM_URI, s.url(path))
            .putExtra(FileDownloader.EXTRA.TO_PATH, new File(dir, path).getPath())
            .putExtra(FileDownloader.EXTRA.TIMESTAMP, timestamp));
    }

    private void cancel(String path, long timestamp) {
        s.start(FileDownloader.class, new Intent(FileDownloader.ACTION.CANCEL, null, s.app, FileDownloader.class)
            .putExtra(FileDownloader.EXTRA.FROM_URI, s.url(path))
            .putExtra(FileDownloader.EXTRA.TIMESTAMP, timestamp));
    }

    @Test
    public void cancelMatchesTheRunningUrlAndANewerTimestampOnly() throws Exception {
        // The three downloads are queued in order, and the first parks on its /slow path.
        download("/slow1.mp3", 1000);
        download("/slow2.mp3", 2000);
        download("/last.mp3", 3000);
        s.waitFor(s.slowStarted);
        // Neither cancel takes effect: last.mp3 is not running and 2999 is below its 3000, and 999
        // is below slow1's 1000, so slow1 still completes.
        cancel("/last.mp3", 2999);
        cancel("/slow1.mp3", 999);
        s.slowRelease.release();
        s.await(FD + "DOWNLOADED", s.url("/slow1.mp3"));

        // slow2 is now parked, and a cancel with its own timestamp of 2000 does stop it.
        s.waitFor(s.slowStarted);
        cancel("/slow2.mp3", 2000);
        s.slowRelease.release();
        s.await(FD + "DOWNLOADED", s.url("/last.mp3"));

        // One cancellation, no errors, and slow2 leaves neither its target nor a .part file
        // behind.
        assertEquals(1, s.count(FD + "CANCELLED"));
        assertNotNull(s.find(FD + "CANCELLED", s.url("/slow2.mp3")));
        assertEquals(0, s.count(FD + "ERROR"));
        assertTrue(new File(dir, "/slow1.mp3").exists());
        assertFalse(new File(dir, "/slow2.mp3").exists());
        assertFalse(new File(dir, "/slow2.mp3.part").exists());
    }

    @Test
    public void fetchReportsInChunksAndStopsWhenAsked() throws Exception {
        File dest = new File(dir, "stopped.mp3");
        List<Long> reports = new ArrayList<>();
        FileFetcher.fetch(s.url("/stopped.mp3"), dest, "audio/*", List.of("text/html"),
            new FileFetcher.DownloadCallback() {
                @Override
                public int getChunkSize() {
                    return 1000;
                }

                @Override
                public void setTotalBytes(long total) {
                    reports.add(-total);
                }

                @Override
                public boolean onProgress(long bytesSoFar) {
                    reports.add(bytesSoFar);
                    return true;
                }
            });
        // The total of 3000 arrives first, then exactly one progress report of at least 1000
        // bytes; after that, both the target and its .part file are gone.
        assertEquals(-3000L, (long) reports.get(0));
        assertEquals(2, reports.size());
        assertTrue(reports.get(1) >= 1000);
        assertFalse(dest.exists());
        assertFalse(new File(dir, "stopped.mp3.part").exists());
    }

    @Test
    public void fetchRefusesAnHttpError() {
        File dest = new File(dir, "missing.mp3");
        try {
            // Accept value, type list and callback are all null here; the 404 must surface as an
            // IOException that names the status and leaves no file.
            FileFetcher.fetch(s.url("/missing.mp3"), dest, null, null, null);
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("404"));
        }
        assertFalse(dest.exists());
    }
}
