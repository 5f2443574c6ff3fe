/*
 * Key-value persistence for the app. Plain strings live in the "mivevik_prefs" SharedPreferences
 * and are mirrored in a concurrent in-memory cache, while lists and maps go to gzip-compressed
 * JSON files in the app's files directory, named by key. Every public method first calls
 * ensureInitialized, which runs init once an application context exists. init loads every string
 * pref into the cache and, until a migration_done flag is stored, moves old plain-text files into
 * prefs. Reads fall back to files: getString promotes a file's text into prefs, while getList and
 * getMap parse the file on every call.
 */
package app.mivevik.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.JsonWriter;

import app.mivevik.common.App;

import java.util.concurrent.ConcurrentHashMap;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class LocalStorage {
    /**
     * Null until init runs. putString and remove skip prefs while it is null, so such writes live
     * only in the cache.
     */
    private static SharedPreferences prefs;
    /**
     * Mirrors every string pref. ConcurrentHashMap rejects null values, so putString turns a null
     * value into remove.
     */
    private static final Map<String, String> cache = new ConcurrentHashMap<>();

    /**
     * Keys written as streamed JSON through JsonWriter; migration never touches files with these
     * names.
     */
    private static final Set<String> jsonFileNames = new HashSet<>(
            Arrays.asList("chData", "favList", "allTimers", "chanHistory"));

    private static boolean initialized = false;

    // =========================================================================
    //  Запись сжатых файлов (GZIP, Deflater.BEST_SPEED)
    // =========================================================================

    /** Записать строку в сжатом виде. */
    private static void writeCompressedText(String filename, String content) {
        // Does nothing before the application context exists. Mode 0 opens the file privately and
        // replaces it. The anonymous GZIPOutputStream subclass sets its protected deflater to
        // BEST_SPEED.
        if (App.applicationContext == null) return;
        try(OutputStream fos = new GZIPOutputStream(
                new BufferedOutputStream(App.applicationContext.openFileOutput(filename, 0), 32768)) {{ def.setLevel(Deflater.BEST_SPEED); }}) {
            fos.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.logError(e);
        }
    }

    private static String readFileText(String key) {
        Context ctx = App.applicationContext;
        if (ctx == null) return null;
        // Each read passes through HttpHelper.unwrapGzip, while every write here is
        // gzip-compressed. Any failure, including a missing file, returns null.
        try (InputStream fis = HttpHelper.unwrapGzip(ctx.openFileInput(key))) {
            return readAll(fis);
        } catch (Exception e) {
            return null;
        }
    }

    // =========================================================================
    //  Проверка существования и удаление ключа
    // =========================================================================

    private static void deleteFile(String key) {
        if (App.applicationContext == null) return;
        File file = new File(App.applicationContext.getFilesDir() + File.separator + key);
        // Only regular files are deleted; a directory with the key's name is left alone.
        if (file.exists() && file.isFile()) file.delete();
    }

    /**
     * Lazy init for callers that run before init(); while App.applicationContext is null it does nothing
     * and reads see an empty cache.
     */
    private static void ensureInitialized() {
        // init rechecks the flag under its lock, so callers racing past this check still
        // initialise only once.
        if (!initialized) {
            Context ctx = App.applicationContext;
            if (ctx != null) {
                init(ctx);
            }
        }
    }

    // =========================================================================
    //  ЧТЕНИЕ ДАННЫХ
    // =========================================================================

    /** Получить строку. */
    public static String getString(String key) {
        ensureInitialized();
        if (key == null) return "";
        // The cache is checked first. On a miss, a non-empty file under the key is trimmed, stored
        // in prefs and the cache, and returned, so the next call hits the cache. The file itself
        // is not deleted. A missing or unreadable file yields "".
        String value = cache.get(key);
        if (value != null) return value;
        try {
            String fileContent = readFileText(key);
            if (fileContent != null && !fileContent.isEmpty()) {
                String trimmed = fileContent.trim();
                putString(key, trimmed);
                return trimmed;
            }
        } catch (Exception e) {
        }
        return "";
    }

    /** Получить список по ключу. */
    @SuppressWarnings("unchecked")
    public static List getList(String key) {
        ensureInitialized();
        if (key == null) return new ArrayList<>();

        // Быстрый путь для JSON-файлов – потоковое чтение
        List result = new ArrayList<>();
        Context ctx = App.applicationContext;
        if (ctx == null) return result;
        // favList and chData use the streaming parsers in JsonUtils. Any other key is read as text
        // and parsed as a string list.
        try (InputStream is = HttpHelper.unwrapGzip(ctx.openFileInput(key))) {
            if (key.equals("favList")) {
                result = JsonUtils.readMapList(is);
            } else if (key.equals("chData")) {
                result = JsonUtils.readConfig(is);
            } else {
                List parsed = JsonUtils.parseStringList(readAll(is));
                if (parsed != null) {
                    result = new ArrayList<>(parsed);
                }
            }
        } catch (Exception e) {
            // файл отсутствует или повреждён
        }
        // A missing or corrupt file, or a null from a parser, gives a new empty list, so callers
        // never receive null.
        return result != null ? result : new ArrayList<>();
    }

    /** Получить Map по ключу. */
    public static Map getMap(String key) {
        ensureInitialized();
        if (key == null) return new HashMap<>();

        try {
            String fileContent = readFileText(key);
            if (fileContent != null && !fileContent.isEmpty()) {
                // Returns an empty map for a null key, a missing or empty file, or a parse
                // failure. The result is never cached.
                return JsonUtils.parseMap(fileContent);
            }
        } catch (Exception e) {
        }
        return new HashMap<>();
    }

    /** Проверить, существует ли ключ (кеш или файл). */
    public static Boolean hasKey(String key) {
        ensureInitialized();
        if (key == null) return false;
        // A cached key counts even when its value is "". Otherwise the key exists only if a file
        // with its name exists and is non-empty.
        if (cache.containsKey(key)) return true;

        if(App.applicationContext != null) {
            File file = new File(App.applicationContext.getFilesDir() + File.separator + key);
            return file.exists() && file.length() > 0;
        }

        return false;
    }

    /** Удалить данные по ключу (из кеша и файла). */
    public static void remove(String key) {
        ensureInitialized();
        if (key == null) return;
        // Clears all three places a value may live: the cache, prefs and the key's file.
        cache.remove(key);
        if (prefs != null) {
            prefs.edit().remove(key).apply();
        }
        deleteFile(key);
    }

    /** Инициализация хранилища. */
    public static synchronized void init(Context context) {
        if (initialized) return;

        prefs = context.getSharedPreferences("mivevik_prefs", Context.MODE_PRIVATE);
        Map<String, ?> all = prefs.getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            // Only String prefs are cached and trimmed; the boolean migration_done flag is
            // skipped.
            if (entry.getValue() instanceof String) {
                cache.put(entry.getKey(), ((String) entry.getValue()).trim());
            }
        }

        // Migration depends on prefs, which is assigned just above, so it must run after that
        // assignment.
        boolean migrated = prefs.getBoolean("migration_done", false);
        if (!migrated) {
            migrateLegacyFiles(context);
        }

        initialized = true;
        Logger.logInfo("localStorage initialized, " + cache.size() + " settings cached.");
    }

    // =========================================================================
    //  Миграция настроек (один раз)
    // =========================================================================

    /** Проверка на Java-сериализацию (магические байты 0xAC 0xED). */
    private static boolean isNotSerialized(File file) {
        // Files over 1 MiB, and files that fail to read, return false and are left out of
        // migration. An empty file returns true but is then skipped for having no content.
        if (file.length() > 1024*1024) return false;
        try (FileInputStream fis = new FileInputStream(file)) {
            int b1 = fis.read();
            int b2 = fis.read();
            return !(b1 == 0xAC && b2 == 0xED);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Moves each plain-text file in the files dir into prefs and the cache, then deletes it.
     * Directories, the JSON store files, the local guide, files with a Java serialization header
     * and empty files stay.
     */
    private static void migrateLegacyFiles(Context context) {
        File filesDir = context.getFilesDir();
        File[] files = filesDir.listFiles();
        if (files == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        boolean changed = false;

        for (File file : files) {
            String fileName = file.getName();

            if (file.isDirectory()) {
                continue;
            }

            // The prefs file name and the flag name are excluded so migration never moves them.
            if (fileName.equals("mivevik_prefs.xml") || fileName.equals("migration_done")) {
                continue;
            }

            // The local guide (epgData) is a file LocalEpgCache reads itself.
            if (jsonFileNames.contains(fileName) || fileName.equals("epgData")) {
                continue;
            }

            // Files that start with the Java serialization header stay where they are.
            if (!isNotSerialized(file)) continue;

            String content = readFileTextFromFile(file);
            // Only non-empty text is moved. The file is deleted after its trimmed text goes into
            // both the editor and the cache.
            if (content != null && !content.isEmpty()) {
                String trimmed = content.trim();
                editor.putString(fileName, trimmed);
                cache.put(fileName, trimmed);
                file.delete();
                changed = true;
            }
        }

        // The flag is written even when nothing moved, so migration runs at most once per prefs
        // store. All puts are applied in one batch.
        editor.putBoolean("migration_done", true);
        editor.apply();

        if (changed) {
            Logger.logInfo("Legacy settings migration completed.");
        }
    }

    /**
     * Reads the raw bytes as text, without gzip unwrapping. readAll's exceptions are turned into
     * null here.
     */
    private static String readFileTextFromFile(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            return readAll(fis);
        } catch (Exception e) {
            return null;
        }
    }

    // =========================================================================
    //  ЗАПИСЬ ДАННЫХ
    // =========================================================================

    /** Сохранить строку. */
    public static void putString(String key, String value) {
        ensureInitialized();
        if (key == null) return;
        // A null value deletes the key everywhere rather than storing null.
        if (value == null) { remove(key); return; }
        cache.put(key, value);
        if (prefs != null) {
            // The cache is updated before the asynchronous apply(), so reads see the new value at
            // once.
            prefs.edit().putString(key, value).apply();
        }
    }

    /** Сохранить список в сжатом JSON-формате. */
    @SuppressWarnings("unchecked")
    public static void putList(String key, List value) {
        ensureInitialized();
        if (key == null) return;
        if (value == null) {
            remove(key);
            return;
        }
        // Both branches write a gzip file. Store-file keys are streamed element by element, while
        // other keys are serialised through JSONArray and written as one string; putMap follows
        // the same split.
        if (jsonFileNames.contains(key)) {
            writeCompressedList(key, value);
        } else {
            // fallback
            writeCompressedText(key, new JSONArray(value).toString());
        }
    }

    private static void writeCompressedList(String key, List value) {
        if(App.applicationContext == null) return;
        try (OutputStream fos = new GZIPOutputStream(
                new BufferedOutputStream(
                        App.applicationContext.openFileOutput(key, 0), 32768)) {{ def.setLevel(Deflater.BEST_SPEED); }}) {
            // The writer wraps fos, so closing it also finishes the gzip stream before
            // try-with-resources closes fos.
            JsonWriter writer = new JsonWriter(
                    new BufferedWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8)));
            writeJsonArray(writer, value);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            Logger.logError(e);
        }
    }

    /** Сохранить Map в сжатом JSON-формате. */
    @SuppressWarnings("unchecked")
    public static void putMap(String key, Map value) {
        ensureInitialized();
        if (key == null) return;
        if (value == null) { remove(key); return; }
        if (jsonFileNames.contains(key)) {
            writeCompressedMap(key, value);
        } else {
            writeCompressedText(key, new JSONObject(value).toString());
        }
    }

    private static void writeCompressedMap(String key, Map value) {
        if(App.applicationContext == null) return;
        try (OutputStream fos = new GZIPOutputStream(
                new BufferedOutputStream(App.applicationContext.openFileOutput(key, 0), 32768)) {{ def.setLevel(Deflater.BEST_SPEED); }}) {
            JsonWriter writer = new JsonWriter(
                    new BufferedWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8)));
            writeJsonObject(writer, value);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            Logger.logError(e);
        }
    }

    // ---------- Потоковая запись JSON ----------

    @SuppressWarnings("unchecked")
    private static void writeJsonArray(JsonWriter writer, List list) throws IOException {
        // Recurses into nested maps and lists. Elements that are not a Map, List, String, Number,
        // Boolean or null are dropped from the array.
        writer.beginArray();
        for (Object item : list) {
            if (item instanceof Map) {
                writeJsonObject(writer, (Map<?, ?>) item);
            } else if (item instanceof List) {
                writeJsonArray(writer, (List<?>) item);
            } else if (item instanceof String) {
                writer.value((String) item);
            } else if (item instanceof Number) {
                writer.value((Number) item);
            } else if (item instanceof Boolean) {
                writer.value((Boolean) item);
            } else if (item == null) {
                writer.nullValue();
            }
        }
        writer.endArray();
    }

    private static void writeJsonObject(JsonWriter writer, Map map) throws IOException {
        writer.beginObject();
        for (Object entryObj : map.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObj;
            // Keys go through String.valueOf, so a null key is written as "null".
            writer.name(String.valueOf(entry.getKey()));
            Object value = entry.getValue();
            if (value instanceof Map) {
                writeJsonObject(writer, (Map<?, ?>) value);
            } else if (value instanceof List) {
                writeJsonArray(writer, (List<?>) value);
            } else if (value instanceof String) {
                writer.value((String) value);
            } else if (value instanceof Number) {
                writer.value((Number) value);
            } else if (value instanceof Boolean) {
                writer.value((Boolean) value);
            } else if (value == null) {
                writer.nullValue();
            }
        }
        writer.endObject();
    }

    /**
     * Joins lines with "\n" using the default charset, so CRLF endings become LF and a trailing
     * newline is lost. Any error is rethrown unchanged through sneakyThrow after the reader, and
     * with it the stream, is closed.
     */
    public static String readAll(InputStream is) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            StringBuilder sb = new StringBuilder();
            String line;
            boolean first = true;
            while ((line = reader.readLine()) != null) {
                if (!first) sb.append("\n");
                first = false;
                sb.append(line);
            }
            return sb.toString();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Пробрасывает исходное исключение без объявления его в сигнатуре
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception is thrown as it is. The
        // RuntimeException return type lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
