package dev.velnorio.core.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * JSON reading and writing for pack files. Malformed JSON throws a RuntimeException, so callers
 * can skip files they cannot parse; I/O failures throw IOException.
 */
public final class JsonUtil {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private JsonUtil() {}

    public static JsonObject readObject(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // A file whose top level is not an object throws IllegalStateException, a
            // RuntimeException like a parse error.
            return parse(reader).getAsJsonObject();
        }
    }

    /** Reads the whole stream and closes it. */
    public static JsonObject readObject(InputStream in) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return parse(reader).getAsJsonObject();
        }
    }

    /** Reads the whole stream and closes it. */
    public static JsonArray readArray(InputStream in) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return parse(reader).getAsJsonArray();
        }
    }

    public static void writeObject(Path file, JsonObject object) throws IOException {
        // Replaces any existing file. The parent folder must already exist.
        Files.write(file, GSON.toJson(object).getBytes(StandardCharsets.UTF_8));
    }

    public static JsonElement parse(String text) {
        return JsonParser.parseString(text);
    }

    public static JsonElement parse(Reader reader) {
        return JsonParser.parseReader(reader);
    }

    /**
     * A text component as one plain string: null gives "", a string stays as it is, an object
     * gives its "text" followed by its "extra", an array its parts joined.
     */
    public static String flattenText(JsonElement text) {
        if (text == null || text.isJsonNull()) {
            return "";
        }
        if (text.isJsonPrimitive()) {
            // Numbers and booleans come back as their text as well.
            return text.getAsString();
        }
        StringBuilder out = new StringBuilder();
        if (text.isJsonArray()) {
            for (JsonElement part : text.getAsJsonArray()) {
                out.append(flattenText(part));
            }
            return out.toString();
        }
        // Keys other than text and extra, such as translate, are dropped. {"text":"Hello
        // ","extra":[{"text":"world"}]} gives "Hello world".
        JsonObject object = text.getAsJsonObject();
        out.append(flattenText(object.get("text")));
        out.append(flattenText(object.get("extra")));
        return out.toString();
    }

    /** True only where {@link Integer#parseInt(String)} succeeds. */
    public static boolean isInteger(String text) {
        // Null, empty and out-of-int-range text give false; a leading + or - is accepted.
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
