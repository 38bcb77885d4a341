// Stand-in for Tencent MMKV (its native library cannot load on the JVM): each id's values live in <rootDir>/<id>.json.
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class MMKV {
    public static final int SINGLE_PROCESS_MODE = 1;
    public static final int MULTI_PROCESS_MODE = 2;

    private static final Map<String, MMKV> instances = new HashMap<>();
    private static String rootDir;

    private final File file;
    // The file's text as last read or written here (null while there is no file).
    private String fileText;
    private JSONObject values;

    private MMKV(File file) {
        this.file = file;
        fileText = read();
        values = parse(fileText);
    }

    public static synchronized String initialize(Context context, String rootDir) {
        new File(rootDir).mkdirs();
        MMKV.rootDir = rootDir;
        return rootDir;
    }

    public static synchronized String getRootDir() {
        return rootDir;
    }

    // The crypt key is accepted but not used: values are stored in plain text.
    public static synchronized MMKV mmkvWithID(String mmapID, int mode, String cryptKey) {
        if (rootDir == null) throw new IllegalStateException("MMKV.initialize was not called");
        File file = new File(rootDir, mmapID + ".json");
        // The mode argument is ignored, and instances are shared only by file path inside this
        // JVM, unlike MMKV, whose multi-process mode keeps several processes in step on one file.
        return instances.computeIfAbsent(file.getPath(), path -> new MMKV(file));
    }

    public synchronized boolean encode(String key, String value) {
        return put(key, value);
    }

    public synchronized boolean encode(String key, boolean value) {
        return put(key, value);
    }

    public synchronized boolean encode(String key, int value) {
        return put(key, value);
    }

    public synchronized boolean encode(String key, long value) {
        return put(key, value);
    }

    public synchronized String decodeString(String key, String defaultValue) {
        return values.optString(key, defaultValue);
    }

    public synchronized boolean decodeBool(String key, boolean defaultValue) {
        return values.optBoolean(key, defaultValue);
    }

    public synchronized int decodeInt(String key, int defaultValue) {
        return values.optInt(key, defaultValue);
    }

    public synchronized long decodeLong(String key, long defaultValue) {
        return values.optLong(key, defaultValue);
    }

    public synchronized void removeValueForKey(String key) {
        values.remove(key);
        save();
    }

    public synchronized void sync() {
        save();
    }

    public synchronized void checkContentChangedByOuterProcess() {
        String text = read();
        if (Objects.equals(text, fileText)) return;
        values = parse(text);
        fileText = text;
    }

    private boolean put(String key, Object value) {
        try {
            values.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return save();
    }

    /**
     * Each change rewrites the whole JSON through a temporary file and an atomic move, unlike
     * MMKV's in-place memory-mapped writes; a failed write returns false while the new value stays
     * in memory.
     */
    private boolean save() {
        String text = values.toString();
        try {
            Path temp = Files.createTempFile(file.getParentFile().toPath(), file.getName(), ".tmp");
            Files.write(temp, text.getBytes(StandardCharsets.UTF_8));
            Files.move(temp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            return false;
        }
        fileText = text;
        return true;
    }

    private String read() {
        if (!file.isFile()) return null;
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private JSONObject parse(String text) {
        if (text == null) return new JSONObject();
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalStateException("unreadable " + file, e);
        }
    }
}
