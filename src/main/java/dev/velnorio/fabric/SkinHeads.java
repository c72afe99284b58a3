/*
 * Supplies 8×8 face images for player names, falling back to a built-in question-mark head. pixels
 * answers from an in-memory map or returns null while a daemon thread loads the head; that thread
 * tries a disk cache, then the Mojang profile and session services, then a stale cache file.
 * Fetched skins are reduced to the face plus its overlay layer by composite and written back to
 * the cache as PNG. The ready and inFlight maps are shared between the calling thread and the
 * loader threads, hence the concurrent maps.
 */
package dev.velnorio.fabric;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.velnorio.core.util.JsonUtil;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public final class SkinHeads {

    public static final int SIZE = 8;

    public static final String QUESTION_PLAYER = "MHF_Question";

    /**
     * Cache files older than this are refetched, but still used if fetching fails.
     */
    private static final long CACHE_MAX_AGE_MS = TimeUnit.DAYS.toMillis(7);

    private static final int TIMEOUT_MS = 8000;

    /**
     * Fixed 8×8 ARGB image returned for names that cannot or could not be resolved.
     */
    private static final int[] QUESTION = mhfQuestion();

    private final Path cacheDir;

    /**
     * Finished heads keyed by lower-cased name; entries are never removed, so a failed load stays
     * as the question head for this instance's lifetime.
     */
    private final Map<String, int[]> ready = new ConcurrentHashMap<String, int[]>();

    /**
     * Names with a loader thread running, so repeated calls start only one thread per name.
     */
    private final Map<String, Boolean> inFlight = new ConcurrentHashMap<String, Boolean>();

    public SkinHeads(Path cacheDir) {
        this.cacheDir = cacheDir;

        // Seeded so both the question player and "unknown" resolve without a network request.
        ready.put(QUESTION_PLAYER.toLowerCase(Locale.ROOT), QUESTION);

        ready.put("unknown", QUESTION);
    }

    /**
     * Returns the trimmed name in its original case, or QUESTION_PLAYER for null, blank, "unknown"
     * in any case, anything outside 1–16 letters, digits or underscores, and the question player
     * itself; e.g. " Steve " gives "Steve" and "a-b" gives QUESTION_PLAYER.
     */
    public static String resolvePlayerName(String playerName) {
        if (playerName == null) {
            return QUESTION_PLAYER;
        }
        String trimmed = playerName.trim();
        if (trimmed.isEmpty()) {
            return QUESTION_PLAYER;
        }
        String key = trimmed.toLowerCase(Locale.ROOT);
        if (key.equals("unknown")) {

            return QUESTION_PLAYER;
        }

        if (!key.matches("[a-z0-9_]{1,16}")) {
            return QUESTION_PLAYER;
        }

        if (key.equals(QUESTION_PLAYER.toLowerCase(Locale.ROOT))) {
            return QUESTION_PLAYER;
        }

        return trimmed;
    }

    public static boolean isQuestionPlayer(String playerName) {
        return QUESTION_PLAYER.equalsIgnoreCase(resolvePlayerName(playerName));
    }

    /**
     * Non-blocking: null means the head is being loaded and the caller should ask again later,
     * e.g. on the next frame; the first call for a new name starts the loader.
     */
    public int[] pixels(String playerName) {
        String resolved = resolvePlayerName(playerName);
        final String key = resolved.toLowerCase(Locale.ROOT);
        if (isQuestionPlayer(resolved)) {

            return QUESTION;
        }
        int[] cached = ready.get(key);
        if (cached != null) {
            return cached;
        }
        // putIfAbsent returns null only for the caller that claimed the key, so concurrent callers
        // cannot start duplicate threads.
        if (inFlight.putIfAbsent(key, Boolean.TRUE) == null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // ready is filled before inFlight is cleared, so a caller never sees the name
                    // as neither loading nor loaded.
                    ready.put(key, loadOrFetch(key));
                    inFlight.remove(key);
                }
            }, "VelnoRio-SkinHead-" + key);
            // Daemon, so a pending download does not keep the JVM running at shutdown.
            thread.setDaemon(true);
            thread.start();
        }
        return null;
    }

    /**
     * Never returns null: fresh cache, then network, then any cache file regardless of age, then
     * the question head.
     */
    private int[] loadOrFetch(String name) {
        Path cached = cacheDir.resolve(name + ".png");
        try {
            if (Files.isRegularFile(cached) && !isStale(cached)) {
                int[] pixels = readHeadPng(cached);
                if (pixels != null) {
                    return pixels;
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.warn("Could not read cached head for " + name, e);
        }
        try {
            int[] pixels = fetch(name);
            if (pixels != null) {
                writeHeadPng(cached, pixels);
                return pixels;
            }
        } catch (IOException | RuntimeException e) {
            // The error is dropped from the log on purpose, so an offline client or unknown name
            // produces one line instead of a stack trace.
            Log.warn("Could not fetch skin head for " + name + " (offline or unknown player)", null);
        }
        try {
            // Reached when the file was stale and fetching failed, so an old head beats the
            // question mark; read errors here fall through silently.
            if (Files.isRegularFile(cached)) {
                int[] pixels = readHeadPng(cached);
                if (pixels != null) {
                    return pixels;
                }
            }
        } catch (IOException | RuntimeException e) {

        }
        return QUESTION;
    }

    private static boolean isStale(Path file) throws IOException {
        FileTime time = Files.getLastModifiedTime(file);
        // E.g. a file modified eight days ago is past the seven-day limit and counts as stale.
        return System.currentTimeMillis() - time.toMillis() > CACHE_MAX_AGE_MS;
    }

    /**
     * Resolves the name to an id, reads the session profile's "textures" property, Base64-decodes
     * it into JSON and downloads the SKIN url; null at any missing step means no head.
     */
    private int[] fetch(String name) throws IOException {
        JsonObject profile = getJson("https://api.mojang.com/users/profiles/minecraft/" + name);
        if (profile == null || !profile.has("id")) {
            return null;
        }
        String uuid = profile.get("id").getAsString();

        JsonObject session = getJson("https://sessionserver.mojang.com/session/minecraft/profile/" + uuid);
        if (session == null || !session.has("properties")) {
            return null;
        }
        String skinUrl = null;
        JsonArray properties = session.getAsJsonArray("properties");
        for (JsonElement element : properties) {
            JsonObject property = element.getAsJsonObject();
            if (!"textures".equals(property.get("name").getAsString())) {
                continue;
            }
            String decoded = new String(
                    Base64.getDecoder().decode(property.get("value").getAsString()),
                    StandardCharsets.UTF_8);
            JsonObject textures = JsonUtil.parse(decoded).getAsJsonObject().getAsJsonObject("textures");
            if (textures != null && textures.has("SKIN")) {
                skinUrl = textures.getAsJsonObject("SKIN").get("url").getAsString();
            }
            // Only the first "textures" property is examined, even when it has no SKIN entry.
            break;
        }
        // Rejects urls not starting with "http" before opening a connection.
        if (skinUrl == null || !skinUrl.startsWith("http")) {
            return null;
        }
        HttpURLConnection connection = open(skinUrl);
        try (InputStream in = connection.getInputStream()) {
            BufferedImage skin = ImageIO.read(in);
            return skin != null ? composite(skin) : null;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Any response other than 200 yields null rather than an exception, which fetch treats as an
     * unknown player.
     */
    private JsonObject getJson(String url) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return JsonUtil.parse(reader).getAsJsonObject();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestProperty("User-Agent", "VelnoRio");
        return connection;
    }

    /**
     * Takes the face at (8..15, 8..15) of a 64-wide layout and scales coordinates for larger
     * skins, e.g. a 128-wide skin gives scale 2 and reads face pixel 0 at (16, 16); the face is
     * forced opaque.
     */
    static int[] composite(BufferedImage skin) {
        int scale = Math.max(1, skin.getWidth() / 64);
        int[] head = new int[SIZE * SIZE];

        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                head[y * SIZE + x] = 0xFF000000 | (skin.getRGB((8 + x) * scale, (8 + y) * scale) & 0xFFFFFF);
            }
        }

        // An overlay region that is one colour throughout is skipped, so an unused layer filled
        // with a single value cannot hide the face.
        boolean uniform = true;
        int first = skin.getRGB(40 * scale, 8 * scale);
        outer:
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                if (skin.getRGB((40 + x) * scale, (8 + y) * scale) != first) {
                    uniform = false;
                    break outer;
                }
            }
        }
        if (!uniform) {
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    int pixel = skin.getRGB((40 + x) * scale, (8 + y) * scale);
                    // Only overlay pixels with alpha of at least 128 replace the face, made fully
                    // opaque; e.g. alpha 127 leaves the face pixel as it was.
                    if ((pixel >>> 24) >= 0x80) {
                        head[y * SIZE + x] = 0xFF000000 | (pixel & 0xFFFFFF);
                    }
                }
            }
        }
        return head;
    }

    /**
     * Reads the top-left 8×8 region; null for unreadable or smaller images lets loadOrFetch move
     * on to its next source.
     */
    private int[] readHeadPng(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            BufferedImage image = ImageIO.read(in);
            if (image == null || image.getWidth() < SIZE || image.getHeight() < SIZE) {
                return null;
            }
            int[] pixels = new int[SIZE * SIZE];
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    pixels[y * SIZE + x] = image.getRGB(x, y);
                }
            }
            return pixels;
        }
    }

    /**
     * Failures are only logged, so a fetched head is still returned when the cache cannot be
     * written.
     */
    private void writeHeadPng(Path file, int[] pixels) {
        try {
            Files.createDirectories(file.getParent());
            BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    image.setRGB(x, y, pixels[y * SIZE + x]);
                }
            }
            ImageIO.write(image, "png", file.toFile());
        } catch (IOException | RuntimeException e) {
            Log.warn("Could not cache head png " + file, e);
        }
    }

    private static int[] mhfQuestion() {

        return new int[]{
                -4943782, -4943782, -4417438, -6323123, -4943782, -4943782, -4943782, -4943782,
                -4417438, -4417438, -12045802, -12768495, -12768495, -13753840, -9216455, -4417438,
                -9874381, -14148853, -14805493, -9216455, -9216455, -13885684, -14805493, -9874381,
                -4417438, -9216455, -6323123, -4417438, -4417438, -12243436, -13425389, -4943782,
                -6323123, -4417438, -4943782, -4943782, -12768495, -13753840, -6323123, -9216455,
                -4417438, -4417438, -6323123, -12768495, -13753840, -6323123, -4943782, -4943782,
                -9874381, -9874381, -9874381, -9216455, -9216455, -9216455, -9216455, -9216455,
                -4417438, -6323123, -4417438, -12768495, -13753840, -9216455, -6323123, -6323123
        };
    }
}
