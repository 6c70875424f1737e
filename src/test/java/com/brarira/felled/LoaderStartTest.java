/*
 * Runs one end-to-end scenario under both the forge and neoforge loaders. After start, both config
 * files must exist and the client must hold one felled:main payload. Chopping a 5-log oak must
 * then snap, spawn a falling tree, throw dust, come to rest, carry a walker and be cleared. A
 * second case writes both configs before start and checks that they are read. It then rewrites the
 * common file and checks that reload-config pushes a new payload and changes felling.
 */
package com.brarira.felled;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class LoaderStartTest extends HostTest {
    @ParameterizedTest
    @ValueSource(strings = {"forge", "neoforge"})
    void loaderStartFellsListsWalksAndClears(String loader) {
        start(loader);
        assertTrue(Files.exists(dir.resolve("config/felled-common.toml")));
        assertTrue(Files.exists(dir.resolve("config/felled-client.toml")));
        // x1 means exactly one payload so far: the config sent when the player logged in.
        assertTrue(run("client").contains("payloads felled:main x1"), "config sent on login");
        oak(0, 0, 5);
        String chop = run("tp -3 64 0", "give minecraft:iron_axe", "break 0 64 0", "entities");
        assertTrue(chop.contains("felled:tree.snap") && chop.contains("felled:falling_tree"), chop);
        assertTrue(run("tick step 40", "client").contains("particles felled:impact_dust"));
        assertTrue(run("tick step 160", "felled list").contains("resting"));
        // The walker is given 22 ticks, two more than the 20 its walk command asks for, to report
        // done.
        assertTrue(run("felled standon", "felled walk 20 0.2", "tick step 22").contains("walker0 done"));
        assertTrue(run("felled clear").contains("Removed 1 fallen tree(s)."));
    }

    @ParameterizedTest
    @ValueSource(strings = {"forge", "neoforge"})
    void nativeConfigIsLoadedAndReloaded(String loader) throws Exception {
        config("felled-common.toml", "felling.requireAxe = true");
        // Written by hand with no section header, unlike the files that config() builds.
        Files.writeString(dir.resolve("config/felled-client.toml"), "dustAmount = 0.0\n");
        start(loader);
        oak(0, 0, 5);
        // No give command has run, so the player holds no axe and requireAxe must stop the fell.
        assertFalse(run("tp -3 64 0", "break 0 64 0", "entities").contains("falling_tree"), "requireAxe loaded");

        config("felled-common.toml", "felling.requireAxe = false");
        // x2 is the login payload plus the one pushed after reload.
        assertTrue(run("reload-config", "client").contains("payloads felled:main x2"), "pushed on reload");
        // The earlier break removed this log without felling, so it is put back to be chopped
        // again.
        run("setblock 0 64 0 minecraft:oak_log[axis=y]");
        assertTrue(run("break 0 64 0", "entities").contains("falling_tree"), "reloaded");
        // dustAmount 0.0 from the client file means the impact makes no particles at all.
        assertTrue(run("tick step 40", "client").contains("no particles"), "client dustAmount loaded");
    }
}
