/*
 * Unit tests of AudioCacheMap, an index of cached URLs. They cover how the map derives unique file
 * names, how mergeFrom combines two maps, and how a map capped at a maximum entry count evicts its
 * oldest entry and deletes that entry's file. Each test builds its own maps. The second
 * constructor argument is a deletion listener, null where a test has no need of one.
 */
package com.mivorio.dev872461.app1074912;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void fileNamesAreUniqueInTheMapAndOnDisk() throws Exception {
        AudioCacheMap map = new AudioCacheMap(1024, null);
        String first = "http://host/a/song.mp3";
        String second = "http://host/b/song.mp3";
        // Worked case: the first URL is stored as song.mp3; a second URL with the same last
        // segment gets song-1.mp3; asking again for the first URL returns its stored name
        // unchanged.
        map.setFileName(first, map.createFileName(first));
        assertEquals("song.mp3", map.getFileName(first));
        assertEquals("song-1.mp3", map.createFileName(second));
        assertEquals("song.mp3", map.createFileName(first));

        File directory = new File(map.getCacheDirectory());
        assertTrue(directory.mkdirs());
        assertTrue(new File(directory, "My_Song.mp3").createNewFile());
        // The expected name shows the query dropped and the encoded space turned into an
        // underscore. Because My_Song.mp3 already exists on disk, the -1 suffix is added.
        assertEquals("My_Song-1.mp3", map.createFileName("http://host/My%20Song.mp3?x=1"));
    }

    @Test
    public void mergeCopiesEntriesButKeepsDownloadedOnes() {
        AudioCacheMap map = new AudioCacheMap(1024, null);
        map.setFileName("kept", "kept.mp3");
        map.setDownloaded("kept", true);
        map.setStatus("replaced", CacheItem.CacheState.QUEUED);
        AudioCacheMap other = new AudioCacheMap(1024, null);
        other.setStatus("kept", CacheItem.CacheState.ERROR);
        other.setDownloaded("replaced", true);
        other.setStatus("replaced", CacheItem.CacheState.DOWNLOADED);
        other.setSize("added", 7);

        // other is changed after the merge. map must still report size 7, so the merge copies
        // entries rather than sharing them.
        map.mergeFrom(other);
        other.setSize("added", 8);

        // "kept" stays cached with its own file name despite other's ERROR status, while
        // "replaced" takes other's downloaded flag and DOWNLOADED state.
        assertTrue(map.isCached("kept"));
        assertEquals("kept.mp3", map.getFileName("kept"));
        assertTrue(map.isCached("replaced"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getStatus("replaced"));
        assertEquals(7, map.getItem("added").size);
    }

    @Test
    public void pastMaxEntriesTheOldestEntryAndItsFileGo() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<String> deleted = new ArrayList<>();
        // A cap of 1 entry; the listener records each deleted key with its success flag.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, success) -> deleted.add(key + " " + success));
        map.setFileName("old", "old.mp3");
        File file = new File(map.getPath("old"));
        assertTrue(file.getParentFile().mkdirs());
        assertTrue(file.createNewFile());

        // Adding a second key goes over the cap of 1, so "old" is evicted and its file removed,
        // and the listener gets "old true".
        map.setStatus("new", CacheItem.CacheState.QUEUED);

        assertFalse(map.hasItem("old"));
        assertFalse(file.exists());
        assertEquals(List.of("old true"), deleted);
    }
}
