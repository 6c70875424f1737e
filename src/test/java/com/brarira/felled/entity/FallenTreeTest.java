/*
 * End-to-end tests on the fabric host of what a felled 5-log oak does after it falls. They cover
 * leaves shattering and dropping, config switches for leaf rules, burning, snapping on a hard
 * impact and crushing a mob for the feller. They also cover despawning with or without drops, tip
 * assist, and surviving a save and restart. chopOak builds the oak at x, puts the player 3 blocks
 * west and breaks the bottom log with an iron axe. others reads the count of non-log blocks from
 * felled list.
 */
package com.brarira.felled.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarira.felled.HostTest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class FallenTreeTest extends HostTest {
    private String chopOak(int x) {
        oak(x, 0, 5);
        return run("tp %d 64 0".formatted(x - 3), "give minecraft:iron_axe", "break %d 64 0".formatted(x));
    }

    private int others() {
        Matcher m = Pattern.compile("logs \\+ (\\d+) other").matcher(run("felled list"));
        // -1 when felled list shows no tree.
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    @Test
    void leavesShatterOnLandingAndTrunksBreakStandingLeaves() {
        start("fabric");
        // Leaves standing east of the oak, on the side it falls toward, away from the player.
        run("fill 3 64 -1 6 65 1 minecraft:oak_leaves[distance=1]");
        chopOak(0);
        int before = others();
        String landing = run("tick step 200", "entities");
        // Fewer other blocks after landing means some of the tree's own leaves shattered.
        assertTrue(others() < before);
        assertTrue(landing.contains("minecraft:oak_sapling"), landing);
        // The standing leaf at 4 64 0 is already gone, broken by the falling trunk.
        assertTrue(run("break 4 64 0").contains("FAILED: Nothing to break"));
    }

    @Test
    void leafRulesFollowTheConfig() throws Exception {
        config("felled-common.toml", "impacts.leavesBreakOnGround = false", "impacts.leafShatterDrops = false",
                "physics.trunksBreakStandingLeaves = false");
        start("fabric");
        run("setblock 4 64 0 minecraft:oak_leaves[distance=1]");
        chopOak(0);
        int before = others();
        String landing = run("tick step 200", "entities");
        // With shattering and its drops off, neither saplings nor sticks may appear.
        assertFalse(landing.contains("minecraft:oak_sapling") || landing.contains("minecraft:stick"), landing);
        assertEquals(before, others());
        assertTrue(run("break 4 64 0").contains("Broke minecraft:oak_leaves"), "trunk left standing leaves");

        stop();
        // config rewrites the whole file, so it now holds only this entry.
        config("felled-common.toml", "impacts.leavesCrushLeaves = true");
        start("fabric");
        run("fill 23 64 2 27 67 3 minecraft:oak_leaves[distance=1]");
        chopOak(20);
        run("tick step 200");
        // fill succeeds only if some block in the region changes, so success means the landing
        // tree crushed some of these leaves.
        assertTrue(run("fill 23 64 2 27 67 3 minecraft:oak_leaves[distance=1]").contains("Successfully filled"), "crushed");
    }

    @Test
    void burningTreeBurnsAwayAndWhatIsLeftDecays() {
        start("fabric");
        chopOak(0);
        run("tick step 200", "felled ignite");
        // After 400 more ticks the burning tree, and whatever was left of it, must be gone.
        assertTrue(run("tick step 400", "felled info").contains("trees 0"));
    }

    @Test
    void hardImpactSnapsTheTrunk() {
        start("fabric");
        chopOak(0);
        // Nudging a resting tree this hard gives an impact that splits the body into two trees.
        String snap = run("tick step 200", "felled nudge 50", "tick step 200");
        assertTrue(snap.contains("felled:tree.snap"), snap);
        assertTrue(run("felled info").contains("trees 2"));
    }

    @Test
    void fallingTrunkCrushesWhatItLandsOnForTheFeller() {
        start("fabric");
        run("summon minecraft:armor_stand 3 64 0");
        chopOak(0);
        String hurt = run("tick step 60", "entities");
        // Health between 10.0 and 19.9 means the stand was hurt but not killed. The source names
        // the tree_crushing damage type and the player.
        assertTrue(hurt.matches("(?s).*armor_stand .* health 1\\d\\.\\d hurt by felled:tree_crushing from Player.*"), hurt);
    }

    @Test
    void restingTreeDespawnsDroppingItsBlocksWhenAsked() throws Exception {
        config("felled-common.toml", "lifetime.despawnSeconds = 1");
        start("fabric");
        chopOak(0);
        String gone = run("tick step 200", "felled info", "entities");
        assertTrue(gone.contains("trees 0"), gone);
        // Counts oak_log item entities; split with limit -1 also counts a match at the very end of
        // the text.
        assertEquals(5, gone.split("item 1 minecraft:oak_log", -1).length - 1, gone);

        stop();
        config("felled-common.toml", "lifetime.despawnSeconds = 1", "lifetime.dropItemsOnDespawn = false");
        start("fabric");
        chopOak(20);
        gone = run("tick step 200", "felled info", "entities");
        assertTrue(gone.contains("trees 0"), gone);
        assertEquals(6, gone.split("item 1 minecraft:oak_log", -1).length - 1, gone);
    }

    @Test
    void tipAssistKeepsACutTreeTipping() throws Exception {
        // fallPush 0 with a small fallSpin gives the cut trunk little to start its fall. With
        // tipAssist unset it still ends lying at 90 degrees.
        config("felled-common.toml", "physics.fallSpin = 0.05", "physics.fallPush = 0.0");
        start("fabric");
        chopOak(0);
        assertTrue(run("tick step 200", "felled list").contains("tilt 90 deg"));

        run("felled clear");
        stop();
        config("felled-common.toml", "physics.fallSpin = 0.05", "physics.fallPush = 0.0", "physics.tipAssist = false");
        start("fabric");
        chopOak(20);
        // With tipAssist off, the same trunk stays upright at 0 degrees.
        assertTrue(run("tick step 200", "felled list").contains("tilt 0 deg, resting"));
    }

    @Test
    void fallenTreesComeBackAfterARestart() {
        start("fabric");
        chopOak(0);
        run("tick step 200");
        // Tree ids are removed before comparing, since they may differ after a reload.
        String before = run("felled list").replaceAll("#\\d+", "");
        run("save-all");
        stop();
        start("fabric");
        assertEquals(before, run("felled list").replaceAll("#\\d+", ""));
        // The nudge shows that the restored tree is a live body again, not just a saved record.
        assertTrue(run("felled nudge 2", "tick step 3", "felled list").contains("moving"));
    }
}
