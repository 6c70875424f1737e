/*
 * Starts the fabric host and checks that the mod registered its configs, command, physics and
 * network. felled info must report Jolt ready with no trees or bodies. felled fell on a 5-log oak
 * must play snap and creak and spawn the entity. After 40 ticks the client must hold payloads and
 * impact dust.
 */
package com.brarira.felled.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.felled.HostTest;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class FabricStartTest extends HostTest {
    @Test
    void fabricStartRegistersTheModAndItsCommand() {
        start("fabric");
        assertTrue(Files.exists(dir.resolve("config/felled-common.toml")));
        assertTrue(Files.exists(dir.resolve("config/felled-client.toml")));
        assertTrue(run("felled info").contains("Felled: Jolt ready | trees 0 | bodies 0"));

        oak(0, 0, 5);
        String fell = run("felled fell 0 64 0", "entities");
        assertTrue(fell.contains("Felled 1 tree(s)."), fell);
        assertTrue(fell.contains("felled:tree.snap") && fell.contains("felled:tree.creak"), fell);
        assertTrue(fell.contains("felled:falling_tree"), fell);
        String client = run("tick step 40", "client");
        assertTrue(client.contains("payloads felled:main"), client);
        // Captures the first two hex digits of the logged dust colour.
        Matcher dust = Pattern.compile("particles felled:impact_dust x\\d+, colour #(\\p{XDigit}{2})").matcher(client);
        assertTrue(dust.find(), client);
        // The test accepts a leading byte under 0x80 as a colour sampled from the log.
        assertTrue(Integer.parseInt(dust.group(1), 16) < 0x80, "sampled from the oak log's pixels, not the grey fallback");
    }

    @Test
    void joiningPlayerIsSentTheCommonConfig() {
        start("fabric");
        // x1 is exactly one payload: the config sent when the player joined.
        assertTrue(run("client").contains("payloads felled:main x1"));
    }
}
