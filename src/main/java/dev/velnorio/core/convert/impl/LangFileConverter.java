package dev.velnorio.core.convert.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.velnorio.core.convert.ConversionContext;
import dev.velnorio.core.convert.Converter;
import dev.velnorio.core.format.GameVersion;
import dev.velnorio.core.util.JsonUtil;
import dev.velnorio.core.util.PackIo;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class LangFileConverter implements Converter {

    @Override
    public String name() {
        return "lang-files";
    }

    @Override
    public boolean shouldRun(ConversionContext ctx) {
        // Runs only for a 1.13 crossing; because of this guard, convert treats anything that is
        // not an upward crossing as a downward one.
        return ctx.crossesDown(GameVersion.V1_13) || ctx.crossesUp(GameVersion.V1_13);
    }

    @Override
    public void convert(ConversionContext ctx) throws IOException {
        if (ctx.crossesUp(GameVersion.V1_13)) {
            convertUp(ctx);
            return;
        }

        Map<String, String> lang113 = ctx.mappings().lang("1_13");
        Map<String, String> lang114 = ctx.mappings().lang("1_14");
        // Targets before 1.11 get the part after the last underscore upper-cased, so en_us.json
        // becomes en_US.lang.
        boolean upperCaseRegion = ctx.to().isBefore(GameVersion.V1_11);

        for (Path namespace : PackIo.subdirectories(ctx.assets())) {
            Path langDir = namespace.resolve("lang");
            for (Path json : PackIo.filesWithSuffix(langDir, ".json")) {
                JsonObject source;
                try {
                    source = JsonUtil.readObject(json);
                } catch (RuntimeException e) {
                    ctx.log().warn("Skipping unparseable lang file " + json, e);
                    continue;
                }
                // A TreeMap sorts the written keys; if two keys rename to the same one, the later
                // entry wins.
                Map<String, String> out = new TreeMap<>();
                for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue().getAsString();

                    // The 1.14 table is applied before the 1.13 one, newest boundary first, while
                    // the upward path uses the opposite order.
                    if (ctx.crossesDown(GameVersion.V1_14) && lang114.containsKey(key)) {
                        key = lang114.get(key);
                    }
                    if (lang113.containsKey(key)) {
                        key = lang113.get(key);
                    }
                    out.put(key, value);
                }

                String fileName = json.getFileName().toString();
                String base = fileName.substring(0, fileName.length() - ".json".length());
                if (upperCaseRegion) {
                    int underscore = base.lastIndexOf('_');
                    if (underscore >= 0) {
                        base = base.substring(0, underscore + 1)
                            + base.substring(underscore + 1).toUpperCase(Locale.ROOT);
                    }
                }
                // The .lang file is written beside the JSON before the JSON is deleted, so a
                // failed write leaves the source file in place.
                Path lang = json.getParent().resolve(base + ".lang");
                writeLang(lang, out);
                Files.delete(json);
            }
        }
    }

    private void convertUp(ConversionContext ctx) throws IOException {
        Map<String, String> lang113 = ctx.mappings().inverted(ctx.mappings().lang("1_13"));
        Map<String, String> lang114 = ctx.mappings().inverted(ctx.mappings().lang("1_14"));
        boolean upgrading14 = ctx.crossesUp(GameVersion.V1_14);

        for (Path namespace : PackIo.subdirectories(ctx.assets())) {
            Path langDir = namespace.resolve("lang");
            for (Path lang : PackIo.filesWithSuffix(langDir, ".lang")) {
                JsonObject out = new JsonObject();
                for (Map.Entry<String, String> entry : readLang(lang).entrySet()) {
                    String key = entry.getKey();
                    if (lang113.containsKey(key)) {
                        key = lang113.get(key);
                    }
                    if (upgrading14 && lang114.containsKey(key)) {
                        key = lang114.get(key);
                    }
                    out.addProperty(key, entry.getValue());
                }
                String fileName = lang.getFileName().toString();
                // File names are lower-cased, so en_US.lang becomes en_us.json.
                String base = fileName.substring(0, fileName.length() - ".lang".length()).toLowerCase(Locale.ROOT);
                JsonUtil.writeObject(lang.getParent().resolve(base + ".json"), out);
                Files.delete(lang);
            }
        }
    }

    private static Map<String, String> readLang(Path file) throws IOException {
        Map<String, String> map = new TreeMap<>();
        // Lines are trimmed, which drops surrounding whitespace on keys and values; blank lines, #
        // comments and lines with nothing before the first = are skipped.
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String trimmed = line.trim();
            int equals = trimmed.indexOf('=');
            if (trimmed.isEmpty() || trimmed.startsWith("#") || equals <= 0) {
                continue;
            }
            // Only the first = splits, so "a=b=c" gives key a and value b=c; the two-character
            // sequence backslash-n becomes a newline, and a repeated key keeps its last value.
            map.put(trimmed.substring(0, equals), trimmed.substring(equals + 1).replace("\\n", "\n"));
        }
        return map;
    }

    private static void writeLang(Path file, Map<String, String> data) throws IOException {
        try (OutputStream out = Files.newOutputStream(file);
             Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                writer.write(entry.getKey());
                writer.write('=');
                // Newlines are escaped back to backslash-n, the inverse of what readLang does.
                writer.write(entry.getValue().replace("\n", "\\n"));
                writer.write('\n');
            }
        }
    }
}
