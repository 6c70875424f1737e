/*
 * wideOak builds a 2x2 trunk five logs high under leaves. The first cut of the bottom layer does
 * not fell it, but a second cut does, because CutLogs remembers the earlier cut, across a save and
 * restart as well. A log put back on a cut spot erases that cut, so two standing cuts are needed
 * again.
 */
package com.brarira.felled.tree;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.felled.HostTest;

import org.junit.jupiter.api.Test;

class WideTrunkTest extends HostTest {
    private boolean chopFells(String pos) {
        return run("give minecraft:iron_axe", "break " + pos, "entities").contains("felled:falling_tree");
    }

    private void wideOak() {
        start("fabric");
        run("fill -2 67 -2 3 70 3 minecraft:oak_leaves[distance=4]", "fill 0 64 0 1 68 1 minecraft:oak_log[axis=y]", "tp -3 64 0");
    }

    @Test
    void secondCutOfALayerFellsEvenAfterARestart() {
        wideOak();
        assertFalse(chopFells("0 64 0"));
        run("save-all");
        stop();
        start("fabric");
        String out = run("give minecraft:iron_axe", "break 0 64 1", "entities");
        assertTrue(out.contains("felled:falling_tree"), out);
        // 16 is the four layers of four logs above y 64; no bottom-layer log is counted in the
        // falling tree.
        assertTrue(run("felled list").contains("16 logs"));
    }

    @Test
    void aLogPutBackOnACutIsForgotten() {
        wideOak();
        assertFalse(chopFells("0 64 0"));
        run("setblock 0 64 0 minecraft:oak_log[axis=y]");
        // With the first cut erased, this counts as a first cut again and does not fell.
        assertFalse(chopFells("0 64 1"));
        assertTrue(chopFells("1 64 0"));
    }
}
