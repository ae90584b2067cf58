/*
 * Stores config strings on disk in a DiskLruCache under the given directory, one value per key.
 * prepareDiskLruCache opens the cache lazily on each read or write, so after clear drops the
 * handle the next call recreates the directory and reopens it. IO errors are printed or swallowed:
 * a read then returns "" and a write is lost.
 */
package com.aliyun.iot.aep.configmanager;

import android.content.Context;
import android.text.TextUtils;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;

public class SimpleFileCacheUtils {
    private Context context;
    private DiskLruCache cache;

    private String directory;

    /**
     * A null context or an empty directory throws here; nothing is opened yet.
     */
    public SimpleFileCacheUtils(Context context, String directory) {
        if (context == null) {
            throw new RuntimeException("context can not be null");
        }

        if (TextUtils.isEmpty(directory)) {
            throw new RuntimeException("directory can not be null");
        }

        this.context = context;
        this.directory = directory;
    }

    void abortQuietly(DiskLruCache.Editor editor) {
        if (editor != null) {
            try {
                editor.abort();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    void clear() {
        if (cache == null) {
            return;
        }
        try {
            cache.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // delete() closes the cache; reopen it on next use
        cache = null;
    }

    void prepareDiskLruCache() {
        if (cache == null) {
            File cacheFile = new File(directory);
            if (!cacheFile.exists()) {
                cacheFile.mkdirs();
            }


            try {
                // One value per key, capped at 10 * 1024 * 1024 = 10,485,760 bytes; if opening
                // fails the handle stays null and the next call tries again.
                cache = DiskLruCache.open(cacheFile, 20160722, 1, 10 * 1024 * 1024);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public String readFileCache(String key) {
        prepareDiskLruCache();
        String value = "";

        // Lower-casing makes "Foo" and "foo" the same entry.
        key = key.toLowerCase();
        if (cache != null) {

            DiskLruCache.Snapshot snapshot = null;

            try {
                snapshot = cache.get(key);
                // A missing key gives a null snapshot, so the result stays "".
                if (snapshot != null) {
                    value = snapshot.getString(0);
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            } finally {
                if (snapshot != null) {
                    snapshot.close();
                }
            }
        }

        return value;
    }

    public void saveFileCache(String key, String data) {
        prepareDiskLruCache();
        key = key.toLowerCase();
        if (cache != null) {
            DiskLruCache.Editor editor = null;
            try {
                editor = cache.edit(key);
                // edit returns null while another edit of this key is open, and the value is then
                // not written.
                if (editor == null) {
                    return;
                }
                editor.set(0, data);
                editor.commit();

                // 写入后立即flush到磁盘
                cache.flush();
            } catch (IOException e) {
                // The failed edit is aborted and the error swallowed; the value is simply not
                // saved.
                abortQuietly(editor);
            }
        }

    }
}
