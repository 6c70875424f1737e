package com.brarira.felled;

import host.boot.Launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the host with a loader and drives it by console lines, as a player would. */
public abstract class HostTest {
    @TempDir protected Path dir;
    private Function<String, List<String>> console;

    protected void start(String loader) {
        console = Launcher.launch(loader, dir);
    }

    protected void stop() {
        Launcher.stop();
        console = null;
    }

    @AfterEach
    void stopHost() {
        if (console != null) stop();
    }

    /** Writes the common config before a start, one {@code section.key = value} per entry. */
    protected void config(String file, String... entries) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String entry : entries) {
            int dot = entry.indexOf('.');
            text.append('[').append(entry, 0, dot).append("]\n").append(entry.substring(dot + 1)).append('\n');
        }
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config").resolve(file), text);
    }

    protected String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(String.join("\n", console.apply(line))).append('\n');
        return out.toString();
    }

    /** An oak of {@code height} logs on grass at (x, 64, z) with a 5x5 canopy over its top three logs. */
    protected void oak(int x, int z, int height) {
        int top = 63 + height;
        run("fill %d %d %d %d %d %d minecraft:oak_leaves[distance=4]".formatted(x - 2, top - 2, z - 2, x + 2, top + 1, z + 2),
            "fill %d 64 %d %d %d %d minecraft:oak_log[axis=y]".formatted(x, z, x, top, z));
    }

    /** The position of the first tree that {@code felled list} describes, or null. */
    protected double[] treeAt() {
        Matcher m = Pattern.compile("#\\d+ at (\\S+) (\\S+) (\\S+)").matcher(run("felled list"));
        return m.find() ? new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)),
                Double.parseDouble(m.group(3))} : null;
    }
}
