/*
 * Tests on the fabric host of when breaking a log fells a tree and how. The default oak falls away
 * from the player and rests lying down, and attachments go with it. Player rules and tree-shape
 * rules can each veto a fell, and the felled commands work end to end. chop puts the player 3
 * blocks west of the log with an iron axe, breaks the log and lists entities. fell looks for a
 * falling_tree entity in that output.
 */
package com.brarira.felled.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.felled.HostTest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class FellingTest extends HostTest {
    private String chop(int x, int y, int z) {
        return run("tp %d 64 %d".formatted(x - 3, z), "give minecraft:iron_axe", "break %d %d %d".formatted(x, y, z), "entities");
    }

    private static boolean fell(String out) {
        return out.contains("felled:falling_tree");
    }

    @Test
    void choppingAnOakFellsItAwayFromThePlayerUntilItRests() {
        start("fabric");
        oak(0, 0, 5);
        String out = chop(0, 64, 0);
        assertTrue(out.contains("felled:tree.snap") && out.contains("felled:tree.creak"), out);
        assertTrue(fell(out), out);
        // An upper trunk log and a canopy leaf are empty, their blocks moved into the entity.
        assertTrue(run("break 0 66 0", "break 1 67 0").contains("FAILED: Nothing to break"));

        String rest = run("tick step 200");
        assertTrue(rest.contains("felled:tree.impact_heavy") || rest.contains("felled:tree.impact_light"), rest);
        String list = run("felled list");
        // A tilt of 85 to 95 degrees counts as lying on its side.
        assertTrue(list.matches("(?s).*tilt (8[5-9]|9[0-5]) deg, resting.*"), list);
        // x above 1.5 means the tree fell toward +x, away from the player at x -3.
        assertTrue(treeAt()[0] > 1.5, list);
    }

    @Test
    void attachmentsGoWithTheTreeAndTorchesDrop() {
        start("fabric");
        oak(0, 0, 5);
        // Puts a torch, a vine and a fire beside the trunk's second log.
        run("setblock 0 65 1 minecraft:torch", "setblock 0 65 -1 minecraft:vine", "setblock -1 65 0 minecraft:fire");
        String out = chop(0, 64, 0);
        assertTrue(out.contains("minecraft:item") && out.contains("minecraft:torch"), out);
        // Both breaks must fail because the vine and the fire left with the tree.
        assertTrue(run("break 0 65 -1", "break -1 65 0").contains("FAILED: Nothing to break at 0, 65, -1"));
        assertTrue(run("felled list").contains("1 fires"));
    }

    @Test
    void playerRulesDecideWhetherABreakFells() throws Exception {
        config("felled-common.toml", "felling.requireAxe = true", "felling.creativeFellsTrees = false");
        start("fabric");
        oak(0, 0, 5);
        assertFalse(fell(run("tp -3 64 0", "break 0 64 0", "entities")), "no axe");
        // The failed break removed the log, so it is restored, and an axe is given for the
        // remaining cases.
        run("fill 0 64 0 0 64 0 minecraft:oak_log[axis=y]", "give minecraft:iron_axe");
        assertFalse(fell(run("sneak on", "break 0 64 0", "entities")), "sneaking");
        run("sneak off", "setblock 0 64 0 minecraft:oak_log[axis=y]");
        assertFalse(fell(run("gamemode creative", "break 0 64 0", "entities")), "creative");
        run("setblock 0 64 0 minecraft:oak_log[axis=y]");
        assertFalse(fell(run("gamemode spectator", "break 0 64 0", "entities")), "spectator");
        // Only survival mode with an axe and no sneaking fells the tree.
        assertTrue(fell(run("gamemode survival", "break 0 64 0", "entities")), "survival with an axe");
    }

    @Test
    void treeShapeRulesDecideWhatFalls() throws Exception {
        config("felled-common.toml", "felling.maxLogs = 12");
        start("fabric");
        oak(0, 0, 5);
        // A second trunk at x 2, joined by a sideways log at 1 67 0, links the oak to another
        // trunk that stands on the ground.
        run("fill 2 64 0 2 68 0 minecraft:oak_log[axis=y]", "setblock 1 67 0 minecraft:oak_log[axis=x]");
        assertFalse(fell(chop(0, 64, 0)), "joined to a trunk standing on the ground");

        oak(10, 0, 14);
        // A 14-log trunk is over the maxLogs of 12 set above.
        assertFalse(fell(chop(10, 64, 0)), "more logs than maxLogs");

        // Only two leaves, at 19 68 0 and 19 69 0, sit on this trunk.
        run("fill 20 64 0 20 68 0 minecraft:oak_log[axis=y]", "fill 19 68 0 19 69 0 minecraft:oak_leaves[distance=1]");
        assertFalse(fell(chop(20, 64, 0)), "fewer leaves than minLeaves");

        run("fill 28 66 -2 32 69 2 minecraft:oak_leaves[distance=1,persistent=true]", "fill 30 64 0 30 68 0 minecraft:oak_log[axis=y]");
        assertFalse(fell(chop(30, 64, 0)), "persistent leaves");

        // Spruce logs are not fellable under this config.
        run("fill 38 66 -2 42 69 2 minecraft:spruce_leaves[distance=4]", "fill 40 64 0 40 68 0 minecraft:spruce_log[axis=y]");
        assertFalse(fell(chop(40, 64, 0)), "unfellable logs");

        oak(50, 0, 5);
        // A single log at 54 68 0, set inside leaves that touch the oak's canopy, is linked to the
        // oak through them.
        run("fill 53 66 -2 55 69 2 minecraft:oak_leaves[distance=4]", "setblock 54 68 0 minecraft:oak_log[axis=y]");
        assertTrue(chop(50, 64, 0).contains("falling_tree"), "a second tree joined through leaves");
        assertTrue(run("felled info").contains("trees 2"));
        String list = run("tick step 200", "felled list");
        // Captures the y of each resting tree, one line at a time.
        Matcher rest = Pattern.compile("(?m)^#\\d+ at \\S+ (\\S+) .*, resting").matcher(list);
        for (int tree = 0; tree < 2; tree++) {
            assertTrue(rest.find(), "both trees rest on the ground: " + list);
            // Each tree must rest between y 64 and 66, on or just above the ground.
            assertTrue(Double.parseDouble(rest.group(1)) >= 64 && Double.parseDouble(rest.group(1)) <= 66, list);
        }
    }

    @Test
    void commandsFellListNudgeStandIgniteWalkAndClear() {
        start("fabric");
        oak(0, 0, 5);
        // felled fell fells the tree at that position without breaking any block by hand.
        String fell = run("tp -3 64 0", "felled fell 0 64 0");
        assertTrue(fell.contains("Felled 1 tree(s)."), fell);
        assertTrue(run("break 0 64 0").contains("FAILED: Nothing to break"));
        run("tick step 200");
        assertTrue(run("felled info").contains("trees 1 | bodies 1"));
        assertTrue(run("felled standon", "tick step 2", "felled where").contains("onGround=true"));
        assertTrue(run("felled gap").contains("gap 0.0"));
        // Each walker is given 45 ticks, more than the 40 its command asks for.
        String walk = run("felled walk 40 0.2", "felled walkalong 40 true -1 1", "tick step 45");
        assertTrue(walk.contains("walker0 done") && walk.contains("walker1 done"), walk);
        assertTrue(run("felled nudge 8", "tick step 3", "felled list").contains("moving"));
        assertTrue(run("felled ignite", "felled list").contains(" fires"));
        assertTrue(run("felled clear").contains("Removed 1 fallen tree(s)."));
        assertTrue(run("felled info").contains("trees 0"));
    }
}
