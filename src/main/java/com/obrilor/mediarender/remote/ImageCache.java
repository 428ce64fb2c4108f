/*
 * Keeps downloaded image bytes for the image player, in a new uniquely named file under a cache
 * directory when one can be created and in memory otherwise. createOutputStream returns the stream
 * and remembers its file path and key. toBitmap then decodes it and, for file streams, records the
 * key and path in a most-recent-first list of at most ten entries that getCachedPath searches. The
 * pending path and key sit in one static slot, so each createOutputStream must be followed by its
 * toBitmap before the next image starts.
 */
package com.obrilor.mediarender.remote;

import android.graphics.Bitmap;
import android.util.Log;

import com.obrilor.mediarender.utils.BitmapDecoder;
import com.obrilor.mediarender.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ImageCache {

    /**
     * init runs once per process; its first run deletes and recreates the directory, so files from
     * an earlier run are discarded.
     */
    private static boolean initialized;
    private static boolean cacheAvailable;
    private static final String cacheDir = FileUtils.getSdcardPath("orangecast");
    private static String cachedFilePath;
    private static String cacheKey;
    private static List<CacheEntry> entries = new ArrayList<>();


    /**
     * If the directory cannot be recreated, cacheAvailable stays false and every later stream is
     * held in memory.
     */
    private static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        entries.clear();
        if (FileUtils.fileExists(cacheDir)) {
            FileUtils.deleteFile(cacheDir);
        }
        FileUtils.createFile(cacheDir, true);
        cacheAvailable = FileUtils.fileExists(cacheDir); // 创建缓存目录，检查是否可用
    }

    /**
     * 尝试创建FileOutputStream用于图片缓存
     * 若失败，创建ByteArrayOutputStream用于图片缓存
     */
    static OutputStream createOutputStream(String key) {
        init();
        OutputStream os = null;
        if (cacheAvailable) {
            // A random UUID gives every image its own file, even when the key repeats.
            String cacheFile = UUID.randomUUID().toString();
            String path = cacheDir + "/" + cacheFile;
            try {
                os = new FileOutputStream(path);
                Log.v("ImagePlayer", "use FileOutputStream to keep picture data");
                cachedFilePath = path;
                cacheKey = key;
            } catch (FileNotFoundException e) {
                Log.w("ImagePlayer", "Will try ByteArrayOutputStream, because create cache file failed :" + e);
            }
        }

        if (os == null) {
            Log.v("ImagePlayer", "use ByteArrayOutputStream to keep picture data");
            os = new ByteArrayOutputStream();
            // Cleared so that a later toBitmap cannot register the file of an earlier image.
            cachedFilePath = null;
            cacheKey = null;
        }

        return os;
    }

    static Bitmap toBitmap(OutputStream os) {
        Bitmap bitmap = null;
        // The file is decoded from its path, not from the stream, and the entry is added before
        // decoding; the result is null if the path or key is missing or the file is gone.
        if (os instanceof FileOutputStream) {
            if (cachedFilePath != null && cacheKey != null
                    && FileUtils.fileExists(cachedFilePath)) {
                addEntry(cacheKey, cachedFilePath);
                bitmap = BitmapDecoder.decodeFile(cachedFilePath);
            }
        } else if (os instanceof ByteArrayOutputStream) {
            bitmap = BitmapDecoder.decodeBytes(((ByteArrayOutputStream) os).toByteArray());
        }
        return bitmap;
    }


    /**
     * The newest entry goes to index 0; when an eleventh is added, the last one is removed from
     * the list. The same key added twice gives two entries, and lookups find the newer.
     */
    private static void addEntry(String key, String path) {
        entries.add(0, new CacheEntry(key, path));
        Log.i("ImagePlayer", "add cache file. now " + entries.size() + " cache files");
        if (entries.size() > 10) {
            CacheEntry entry = entries.get(entries.size() - 1);
            Log.i("ImagePlayer", "remove cache file of " + entry.getKey());
            entries.remove(entry);
        }
    }

    /**
     * key must be non-null. A hit moves its entry to the front, and returning at once keeps the
     * loop from running on over the changed list.
     */
    static String getCachedPath(String key) {
        for (CacheEntry entry : entries) {
            if (key.equals(entry.getKey())) {
                entries.remove(entry);
                entries.add(0, entry);
                Log.i("ImagePlayer", "found cache file for " + key);
                return entry.getPath();
            }
        }
        return null;
    }
}
