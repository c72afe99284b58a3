package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.velnorio.core.format.GameVersion;
import dev.velnorio.core.format.PackFormats;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.packs.PackSelectionModel;
import net.minecraft.client.gui.screens.packs.TransferableSelectionList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackCompatibility;

/**
 * Stand-in for Minecraft's client: plays the game's part once over {@code <gameDir>/resourcepacks}
 * (sorted), printing what the game would show. For each folder or .zip pack: its id, description
 * and compatibility, what {@code open()} gives with the pack_format found there, then its pack-list
 * entry drawn for two frames a moment apart. Arguments: the game dir and the Minecraft version,
 * whose pack format (from the formats table) is the game's own.
 */
public final class Main {
    /** The head loads in the background, so the second frame comes this much later. */
    private static final long FRAME_GAP_MS = 500;

    private Main() {}

    public static void main(String[] args) throws Exception {
        // Takes the game dir and version as the first two plain arguments, unlike Minecraft's
        // Main, which reads them as --gameDir and --version options.
        Path packsDir = Path.of(args[0]).resolve("resourcepacks");
        GameVersion version;
        try {
            version = GameVersion.of(args[1]);
        } catch (IllegalArgumentException e) {
            // A version that is no release number, such as "snapshot", plays as the newest release
            // the table knows.
            version = PackFormats.versionFor(Integer.MAX_VALUE);
        }
        int gameFormat = PackFormats.formatFor(version);
        if (!Files.isDirectory(packsDir)) {
            return;
        }
        Minecraft minecraft = new Minecraft();
        List<Path> files;
        try (Stream<Path> list = Files.list(packsDir)) {
            files = list.sorted().toList();
        }
        for (Path file : files) {
            boolean zip = file.getFileName().toString().endsWith(".zip");
            if (!zip && !Files.isDirectory(file)) {
                continue;
            }
            try (FileSystem zipFiles = zip ? FileSystems.newFileSystem(file) : null) {
                Path root = zip ? zipFiles.getPath("/") : file;
                String name = file.getFileName().toString();
                // A pack.mcmeta that is missing or declares no pack_format counts as format 0 here.
                JsonObject meta = packSection(root);
                Pack pack = new Pack(new PackLocationInfo("file/" + name, Component.literal(name)), root,
                        Component.literal(text(meta.get("description"))),
                        PackCompatibility.forFormat(meta.has("pack_format") ? meta.get("pack_format").getAsInt() : 0, gameFormat));
                show(minecraft, pack);
            }
        }
    }

    private static void show(Minecraft minecraft, Pack pack) throws IOException, InterruptedException {
        System.out.println("pack " + pack.getId());
        System.out.println("  description: " + pack.getDescription().getString());
        System.out.println("  compatibility: " + pack.getCompatibility());
        PackResources resources = pack.open();
        System.out.println("  open(): " + resources.root().toUri() + " (pack_format "
                + packSection(resources.root()).get("pack_format") + ")");
        TransferableSelectionList.PackEntry entry = new TransferableSelectionList.PackEntry(minecraft,
                new PackSelectionModel.Entry() {
                    @Override
                    public String getId() {
                        return pack.getId();
                    }

                    @Override
                    public Component getTitle() {
                        return pack.getTitle();
                    }

                    @Override
                    public Component getDescription() {
                        return pack.getDescription();
                    }
                });
        for (int frame = 1; frame <= 2; frame++) {
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
            entry.extractContent(graphics, 0, 0, false, 0f);
            StringWidget title = entry.getNameWidget();
            MultiLineTextWidget description = entry.getDescriptionWidget();
            System.out.println("  frame " + frame + ": title at " + title.getX() + "," + title.getY()
                    + "; description at " + description.getX() + "," + description.getY() + ", rows "
                    + (description.getMaxRows().isPresent() ? "at most " + description.getMaxRows().getAsInt() : "unlimited")
                    + "; " + fills(graphics.fills()));
            if (frame == 1) {
                Thread.sleep(FRAME_GAP_MS);
            }
        }
    }

    private static String fills(List<int[]> fills) {
        if (fills.isEmpty()) {
            return "nothing filled";
        }
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int[] fill : fills) {
            minX = Math.min(minX, fill[0]);
            minY = Math.min(minY, fill[1]);
            maxX = Math.max(maxX, fill[2] - 1);
            maxY = Math.max(maxY, fill[3] - 1);
        }
        return fills.size() + " pixels filled in x " + minX + ".." + maxX + ", y " + minY + ".." + maxY;
    }

    /** The "pack" object of the pack.mcmeta under root; empty when there is none. */
    private static JsonObject packSection(Path root) throws IOException {
        Path file = root.resolve("pack.mcmeta");
        if (!Files.isRegularFile(file)) {
            return new JsonObject();
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            JsonObject meta = JsonParser.parseReader(reader).getAsJsonObject();
            return meta.has("pack") ? meta.getAsJsonObject("pack") : new JsonObject();
        }
    }

    /** Display text of a description: a string as it is, any other component as its JSON. */
    private static String text(JsonElement description) {
        return description == null ? "" : description.isJsonPrimitive() ? description.getAsString() : description.toString();
    }
}
