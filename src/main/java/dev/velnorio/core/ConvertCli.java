/*
 * Copies a pack directory into a cleared output directory and converts that copy in place from one
 * game version to another, leaving the input untouched. The four arguments are parsed first. The
 * output is then wiped and refilled, and only after that does the default converter chain run
 * against the output path, logging to the console.
 */
package dev.velnorio.core;

import dev.velnorio.core.convert.ConversionContext;
import dev.velnorio.core.convert.ConversionLog;
import dev.velnorio.core.convert.ConverterChain;
import dev.velnorio.core.convert.Mappings;
import dev.velnorio.core.format.GameVersion;
import dev.velnorio.core.util.PackIo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Command-line entry point: copies a pack directory into a fresh output
 * directory and runs the converter chain on the copy.
 *
 * <p>Usage: {@code ConvertCli <packDir> <fromVersion> <toVersion> <outputDir>}
 */
public final class ConvertCli {
    private ConvertCli() {}

    public static void main(String[] args) throws IOException {
        // Any other argument count prints the usage line and exits with status 2 before the
        // filesystem is touched.
        if (args.length != 4) {
            System.err.println("Usage: ConvertCli <packDir> <fromVersion> <toVersion> <outputDir>");
            System.exit(2);
        }
        Path input = Paths.get(args[0]);
        GameVersion from = GameVersion.of(args[1]);
        GameVersion to = GameVersion.of(args[2]);
        Path output = Paths.get(args[3]);
        // Clearing the output before copying keeps files from an earlier run out of the chain's
        // input.
        PackIo.deleteTree(output);
        Files.createDirectories(output);
        PackIo.copyTree(input, output);
        ConversionLog log = new ConversionLog() {
            @Override public void info(String message) {
                System.out.println("[velnorio] " + message);
            }

            // Warnings go to standard error, with the throwable's text appended only when one is
            // given.
            @Override public void warn(String message, Throwable error) {
                System.err.println("[velnorio] WARN " + message
                        + (error != null ? ": " + error : ""));
            }
        };
        new ConverterChain().run(new ConversionContext(from, to, output, Mappings.instance(), log));
        System.out.println("[velnorio] Converted " + input + " (" + from + " -> " + to
                + ") into " + output);
    }
}
