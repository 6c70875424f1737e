package com.brarira.felled;

import com.mojang.logging.LogUtils;

import java.nio.file.Path;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;

/**
 * The mod entry point: the shared namespace, the logger and config loading.
 */
public final class Felled {
    public static final String MODID = "felled";
    public static final Logger LOGGER = LogUtils.getLogger();

    private Felled() {}

    /**
     * Reads the shared config off disk.
     *
     * @param gameDirectory the game directory, which the config file is resolved beneath
     */
    public static void init(Path gameDirectory) {
        // The common and client files sit side by side in the config directory, told apart only by
        // suffix; renaming either leaves existing settings behind in the old file.
        FelledConfig.SPEC.load(gameDirectory.resolve("config").resolve("felled-common.toml"));
    }

    /**
     * Reads the client-only config off disk.
     *
     * @param gameDirectory the game directory, which the config file is resolved beneath
     */
    public static void initClient(Path gameDirectory) {
        FelledClientConfig.SPEC.load(gameDirectory.resolve("config").resolve("felled-client.toml"));
    }

    /**
     * Builds a {@code felled:} namespaced ID.
     *
     * @param path the part after the colon
     * @return an {@link Identifier} in this mod's namespace
     */
    public static Identifier id(String path) {
        // Every ID shares the MODID namespace, so the path alone must be unique.
        return Identifier.fromNamespaceAndPath(MODID, path);
    }
}
