/*
 * Stores string values as files in one cache directory, one file per key hash, and evicts the
 * least recently used files once a byte or file-count limit would be exceeded. getInstanceForDir
 * keeps one DiskCache per directory and process id. Its LruFileStore tracks each file's last-use
 * time plus running byte and file totals, filled by a background scan at construction. put, get
 * and remove go through the store, which updates use times on each access. get also drops a value
 * whose text begins with an expired header, and returns the rest after the header otherwise.
 */
package com.seldalia.play68appsdk.lib;

import android.content.Context;
import android.os.Process;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 通用磁盘缓存（LruCache）
 * 提供 put/get/remove 与最大容量与过期淘汰
 */
public class DiskCache {
    private final LruFileStore store;

    private static final Map<String, DiskCache> instances = new HashMap<>();

    /**
     * The directory is created if missing; failing to create it throws a RuntimeException.
     */
    private DiskCache(File cacheDir, long maxBytes, int maxCount) {
        if (!cacheDir.exists() && !cacheDir.mkdirs())
            throw new RuntimeException("can't make dirs in " + cacheDir.getAbsolutePath());
        store = new LruFileStore(cacheDir, maxBytes, maxCount);
    }

    public static DiskCache getInstance(Context ctx) {
        return getNamedInstance(ctx, "ACache");
    }


    private static String processKey() {
        return "_" + Process.myPid();
    }

    /**
     * Named caches live under the app cache directory with a 50,000,000 byte limit and
     * Integer.MAX_VALUE as count limit, so in practice only size triggers eviction.
     */
    public static DiskCache getNamedInstance(Context ctx, String name) {
        // /data/user/0/<packageName>/cache/<name>
        return getInstanceForDir(new File(ctx.getCacheDir(), name), 50 * 1000000L, Integer.MAX_VALUE);
    }

    public boolean remove(String key) {
        return store.removeEntry(key);
    }

    /**
     * The map key is the absolute path plus the process id, so limits passed for a directory that
     * already has an instance are ignored.
     */
    public static DiskCache getInstanceForDir(File cacheDir, long maxBytes, int maxCount) {
        DiskCache instance = instances.get(cacheDir.getAbsoluteFile() + processKey());
        if (instance == null) {
            instance = new DiskCache(cacheDir, maxBytes, maxCount);
            instances.put(cacheDir.getAbsolutePath() + processKey(), instance);
        }
        return instance;
    }

    /**
     * The value becomes the whole file content for key, and keys with equal hashCode share one
     * file. An earlier value is removed first, so its size and count leave the totals. The file is
     * admitted in finally, so even a failed write is counted and may cause eviction.
     */
    public void put(String key, String value) {
        store.removeEntry(key);
        File file = store.fileFor(key);
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(file), 1024);
            out.write(value);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            store.admitFile(file);
        }
    }

    public String get(String key) {
        // touchEntry marks the key as used even on a read, so reads also protect an entry from
        // eviction; a missing file gives null.
        File file = store.touchEntry(key);
        if (!file.exists())
            return null;
        boolean removeFile = false;
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(file));
            StringBuilder readString = new StringBuilder();
            String currentLine;
            // Lines are joined with no separator, so line breaks in the stored value are not
            // returned.
            while ((currentLine = in.readLine()) != null) {
                readString.append(currentLine);
            }
            // An expired value is removed in finally, after the reader is closed, and null is
            // returned.
            if (ExpiryHelper.isExpired(readString.toString())) {
                removeFile = true;
                return null;
            } else {
                return ExpiryHelper.stripExpiryHeader(readString.toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (removeFile)
                remove(key);
        }
    }

    public void clear() {
        store.clearAll();
    }


    private static class ExpiryHelper {
        static boolean isExpired(String data) {
            return isExpiredText(data);
        }

        /**
         * With a valid header, everything after the first space is returned; otherwise data comes
         * back unchanged.
         */
        private static String stripExpiryHeader(String data) {
            if (data != null) {
                if (hasValidHeader(data.getBytes())) {
                    return data.substring(data.indexOf(' ') + 1);
                }
            }
            return data;
        }

        private static boolean isExpiredText(String data) {
            return isExpiredBytes(data.getBytes());
        }

        /**
         * Returns the 13-digit timestamp and the digits between the '-' at index 13 and the first
         * space, or null when the header is invalid.
         */
        private static String[] splitHeader(byte[] data) {
            if (hasValidHeader(data)) {
                return new String[]{new String(copyRange(data, 0, 13)), //13 digits as timestamp
                        new String(copyRange(data, 14, indexOfSpace(data)))};
            }
            return null;
        }

        private static boolean hasValidHeader(byte[] data) {
            // Index 13 must be '-', the first space must come after the seconds field, and both
            // fields must be digits. For example, "0000000001000-60 v" is valid.
            return data != null && data.length > 15 && data[13] == '-' && indexOfSpace(data) > 14
                    && new String(copyRange(data, 0, indexOfSpace(data))).matches("\\d{13}-\\d+");
        }

        /**
         * The timestamp is read as milliseconds and the second field as seconds: for
         * "0000000005000-2 x" the value counts as expired once the current time in milliseconds
         * exceeds 7000. Data without a valid header never expires.
         */
        private static boolean isExpiredBytes(byte[] data) {
            boolean expired = false;
            String[] split = splitHeader(data);
            if (split != null && split.length == 2) {
                String timestampText = split[0];
                // Leading zeros of the padded 13-digit timestamp are dropped before parsing; an
                // all-zero one keeps its last digit.
                while (timestampText.length() > 1 && timestampText.startsWith("0")) {
                    timestampText = timestampText.substring(1);
                }
                long timeStamp = Long.parseLong(timestampText);
                long expiredAfter = Long.parseLong(split[1]);
                long age = System.currentTimeMillis() - timeStamp;
                if (age > expiredAfter * 1000) {
                    expired = true;
                }
            }
            return expired;
        }

        private static int indexOfSpace(byte[] data) {
            for (int i = 0; i < data.length; i++) {
                if (data[i] == ' ') {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Copies bytes from up to to-1; if to runs past the array end, the missing bytes stay
         * zero.
         */
        private static byte[] copyRange(byte[] original, int from, int to) {
            int newLength = to - from;
            if (newLength < 0)
                throw new IllegalArgumentException(from + " > " + to);
            byte[] copy = new byte[newLength];
            System.arraycopy(original, from, copy, 0, Math.min(original.length - from, newLength));
            return copy;
        }
    }

    /**
     * lastUsed maps each file to its last-use time. totalBytes and fileCount are running totals
     * checked against the limits.
     */
    public static class LruFileStore {
        /**
         * Synchronized map; evictOldest still locks it while iterating, as
         * Collections.synchronizedMap requires.
         */
        private final Map<File, Long> lastUsed = Collections
                .synchronizedMap(new HashMap<File, Long>());
        private final long maxBytes;
        private final int maxCount;
        private final AtomicLong totalBytes;
        private final AtomicInteger fileCount;
        protected File dir;

        private LruFileStore(File dir, long maxBytes, int maxCount) {
            this.dir = dir;
            this.maxBytes = maxBytes;
            this.maxCount = maxCount;
            totalBytes = new AtomicLong();
            fileCount = new AtomicInteger();
            scanDirectory();
        }

        /**
         * Makes room before counting the new file: first evicts oldest files until one more fits
         * under maxCount, then until its size fits under maxBytes. With 49,999,000 bytes held, a
         * limit of 50,000,000 and a 2,000 byte file, files are evicted until the total is at most
         * 49,998,000 before the 2,000 are added. The file gets the current time on disk and in
         * lastUsed.
         */
        private void admitFile(File file) {
            int curCount = fileCount.get();
            while (curCount + 1 > maxCount) {
                long size = evictOldest();
                totalBytes.addAndGet(-size);
                curCount = fileCount.addAndGet(-1);
            }
            fileCount.addAndGet(1);
            long curBytes = totalBytes.get();
            long fileBytes = sizeOf(file);
            while (curBytes + fileBytes > maxBytes) {
                long size = evictOldest();
                curBytes = totalBytes.addAndGet(-size);
            }
            totalBytes.addAndGet(fileBytes);
            long now = System.currentTimeMillis();
            file.setLastModified(now);
            lastUsed.put(file, now);
        }

        /**
         * Deletes the file with the smallest timestamp and returns its size so callers can lower
         * totalBytes. The map entry is removed once the file is gone, also when it was missing.
         */
        private long evictOldest() {
            // Returns 0 when no file is tracked.
            if (lastUsed.isEmpty())
                return 0;
            File firstFile = null;
            long firstDate = 0;
            Iterator<Map.Entry<File, Long>> iter = lastUsed.entrySet().iterator();
            synchronized (lastUsed) {
                while (iter.hasNext()) {
                    Map.Entry<File, Long> e = iter.next();
                    if (firstFile == null) {
                        firstFile = e.getKey();
                        firstDate = e.getValue();
                    } else {
                        long date = e.getValue();
                        if (date < firstDate) {
                            firstFile = e.getKey();
                            firstDate = date;
                        }
                    }
                }
            }
            if (firstFile != null) {
                final long size = sizeOf(firstFile);
                if (firstFile.delete() || !firstFile.exists()) {
                    lastUsed.remove(firstFile);
                }
                return size;
            }
            return 0;
        }

        /**
         * The scan runs on a new thread, so the totals are set only when it finishes and replace
         * whatever they held then; each file's last-modified time becomes its initial use time.
         */
        private void scanDirectory() {
            new Thread(() -> {
                File[] files;
                files = dir.listFiles();
                if (files != null) {
                    int count = 0;
                    int size = 0;
                    for (File file : files) {
                        size += sizeOf(file);
                        count += 1;
                        lastUsed.put(file, file.lastModified());
                    }
                    totalBytes.set(size);
                    fileCount.set(count);
                }
            }).start();
        }

        /**
         * touchEntry is called first to resolve the file; totals drop only if the delete succeeds,
         * while the map entry is dropped either way.
         */
        private boolean removeEntry(String key) {
            File file = touchEntry(key);
            long size = sizeOf(file);
            boolean deleted = file.delete();
            lastUsed.remove(file);
            if (deleted) {
                totalBytes.addAndGet(-size);
                fileCount.addAndGet(-1);
            }
            return deleted;
        }

        /**
         * Sets the use time on disk and in the map even when the file does not exist, since get
         * and removeEntry call it before checking.
         */
        private File touchEntry(String key) {
            File file = fileFor(key);
            long now = System.currentTimeMillis();
            file.setLastModified(now);
            lastUsed.put(file, now);
            return file;
        }

        /**
         * The file name is the decimal hashCode of the key.
         */
        private File fileFor(String key) {
            return new File(dir, "" + key.hashCode());
        }

        private long sizeOf(File file) {
            return file.length();
        }

        /**
         * Deletes every file and resets the map and both totals.
         */
        private void clearAll() {
            lastUsed.clear();
            totalBytes.set(0);
            fileCount.set(0);
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

}
