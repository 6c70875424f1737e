package com.brarira.felled;

import com.brarira.felled.config.ConfigSpec;

/**
 * Server-side tuning knobs, stored in {@code felled-common.toml}.
 */
public final class FelledConfig {
    public static final ConfigSpec SPEC;

    // Felling

    /** Only fell trees when chopped with an axe. */
    public static final ConfigSpec.BooleanValue REQUIRE_AXE;
    /** Sneaking breaks a single log instead. */
    public static final ConfigSpec.BooleanValue SNEAK_TO_CHOP_NORMALLY;
    /** Creative mode fells trees too. */
    public static final ConfigSpec.BooleanValue CREATIVE_FELLS_TREES;
    /** Largest log structure treated as a tree. */
    public static final ConfigSpec.IntValue MAX_LOGS;
    /** Most leaves taken with a tree. */
    public static final ConfigSpec.IntValue MAX_LEAVES;
    /**
     * Least natural leaves required before a log structure counts as a tree.
     * Zero means any log structure is felled.
     */
    public static final ConfigSpec.IntValue MIN_LEAVES;
    /** Reach for leaves without a distance property, such as wart blocks. */
    public static final ConfigSpec.IntValue UNTAGGED_LEAF_REACH;
    /** Axes can strip fallen logs. */
    public static final ConfigSpec.BooleanValue STRIP_FALLEN_LOGS;

    // Physics

    /** Gravity on falling trees, as a multiple of 9.81 m/s^2. */
    public static final ConfigSpec.DoubleValue GRAVITY_MULTIPLIER;
    /** Starting tip speed in rad/s. */
    public static final ConfigSpec.DoubleValue FALL_SPIN;
    /** Starting push away from the chopper, in m/s. */
    public static final ConfigSpec.DoubleValue FALL_PUSH;
    /** Mass per log in kg. */
    public static final ConfigSpec.DoubleValue LOG_DENSITY;
    /** Mass per leaf block in kg. Lower makes canopies lighter. */
    public static final ConfigSpec.DoubleValue LEAF_DENSITY;
    /** Friction between trees and terrain. */
    public static final ConfigSpec.DoubleValue FRICTION;
    /** Keeps a cut tree tipping instead of balancing on its stump. */
    public static final ConfigSpec.BooleanValue TIP_ASSIST;
    /** Falling trunks break the natural leaves they pass through. */
    public static final ConfigSpec.BooleanValue TRUNKS_BREAK_STANDING_LEAVES;

    /** Physics threads per dimension. */
    public static final ConfigSpec.IntValue SOLVER_THREADS;

    // Impacts

    /** Leaves broken by a falling tree drop their loot. */
    public static final ConfigSpec.BooleanValue LEAF_SHATTER_DROPS;
    /** Leaves driven into the ground break. */
    public static final ConfigSpec.BooleanValue LEAVES_BREAK_ON_GROUND;
    /** Falling leaves and the leaves they land in, standing or fallen, crush each other. */
    public static final ConfigSpec.BooleanValue LEAVES_CRUSH_LEAVES;
    /** Seconds for leaves left without logs to decay. */
    public static final ConfigSpec.DoubleValue LEAF_DECAY_SECONDS;
    /** Hard impacts snap trunks in two. */
    public static final ConfigSpec.BooleanValue TRUNKS_SNAP;
    /** Impact speed in m/s that snaps a trunk. */
    public static final ConfigSpec.DoubleValue SPLIT_IMPACT;

    /** Falling logs hurt mobs and players they land on. */
    public static final ConfigSpec.BooleanValue CRUSH_MOBS;
    /** Damage per m/s above 4 m/s from a log falling onto a mob. */
    public static final ConfigSpec.DoubleValue CRUSH_DAMAGE;
    /** Most damage from one crushing hit. */
    public static final ConfigSpec.DoubleValue MAX_CRUSH_DAMAGE;
    /** Explosions shove fallen trees and blow blocks off them. */
    public static final ConfigSpec.BooleanValue EXPLOSIONS_AFFECT_TREES;

    // Water

    /** Fallen trees float and drift with currents. */
    public static final ConfigSpec.BooleanValue BUOYANCY;
    /** Drift speed in flowing water, in m/s. */
    public static final ConfigSpec.DoubleValue CURRENT_SPEED;
    /** Idle swell that sways floating trees side to side, in m/s. 0 disables. */
    public static final ConfigSpec.DoubleValue WATER_SWAY;

    // Fire

    /** Fallen trees catch fire and burn like trees in the world. */
    public static final ConfigSpec.BooleanValue TREES_BURN;
    /** Burning trees can light fires around them (needs doFireTick). */
    public static final ConfigSpec.BooleanValue FIRE_SPREADS_TO_WORLD;
    /** Fire on a standing tree stays lit when it is felled. */
    public static final ConfigSpec.BooleanValue FIRE_FALLS_WITH_TREE;

    // Lifetime

    /** Seconds after settling before a fallen tree despawns. -1 keeps them indefinitely. */
    public static final ConfigSpec.IntValue DESPAWN_SECONDS;
    /** Drop remaining blocks as items on despawn. */
    public static final ConfigSpec.BooleanValue DROP_ITEMS_ON_DESPAWN;

    // Entities

    /** Fallen trees are solid and carry whatever stands on them. */
    public static final ConfigSpec.BooleanValue WALKABLE_TRUNKS;
    /** Fallen leaves are solid to entities too. */
    public static final ConfigSpec.BooleanValue SOLID_LEAVES;
    /** Push from walking into a fallen tree, in N s per tick. 0 disables. */
    public static final ConfigSpec.DoubleValue PLAYER_PUSH;
    /** Share of a landing's momentum passed to the tree. 0 disables. */
    public static final ConfigSpec.DoubleValue LANDING_PUSH;
    /** Share of a rider's weight pressing on a floating tree. 0 disables. */
    public static final ConfigSpec.DoubleValue RIDER_WEIGHT;

    static {
        // Each push below is closed by a pop before the next section opens, so every key lands in
        // the section named above it.
        ConfigSpec.Builder b = new ConfigSpec.Builder();

        b.push("felling");
        REQUIRE_AXE = b.comment("Only fell trees when chopped with an axe.").define("requireAxe", false);
        SNEAK_TO_CHOP_NORMALLY = b.comment("Sneaking breaks a single log instead.").define("sneakToChopNormally", true);
        CREATIVE_FELLS_TREES = b.comment("Creative mode fells trees too.").define("creativeFellsTrees", true);
        // Structures above this many logs, at most 4096, are not treated as trees.
        MAX_LOGS = b.comment("Largest log structure treated as a tree.").defineInRange("maxLogs", 400, 1, 4096);
        MAX_LEAVES = b.comment("Most leaves taken with a tree.").defineInRange("maxLeaves", 3000, 0, 16384);
        // At the default, a log structure with fewer than 3 natural leaves is not felled.
        MIN_LEAVES = b.comment("Natural leaves needed to count as a tree. 0 fells any log structure.").defineInRange("minLeaves", 3, 0, 1024);
        UNTAGGED_LEAF_REACH = b.comment("Reach for leaves without a distance property, like wart blocks.").defineInRange("untaggedLeafReach", 5, 1, 8);
        STRIP_FALLEN_LOGS = b.comment("Axes can strip fallen logs.").define("stripFallenLogs", true);
        b.pop();

        b.push("physics");
        // At the default 1.6, a falling tree accelerates at about 1.6 × 9.81 ≈ 15.7 m/s^2.
        GRAVITY_MULTIPLIER = b.comment("Gravity on falling trees, times 9.81 m/s^2.").defineInRange("gravityMultiplier", 1.6, 0.1, 10.0);
        FALL_SPIN = b.comment("Starting tip speed (rad/s).").defineInRange("fallSpin", 0.35, 0.0, 5.0);
        FALL_PUSH = b.comment("Starting push away from the chopper (m/s).").defineInRange("fallPush", 0.4, 0.0, 10.0);
        // With the defaults, a tree of 10 logs and 100 leaves weighs 10 × 700 + 100 × 12 = 8200
        // kg, so the trunk dominates.
        LOG_DENSITY = b.comment("Mass per log (kg).").defineInRange("logDensity", 700.0, 1.0, 10000.0);
        // The stored key is leafWeight, not the field's name; renaming the key would leave values
        // in existing files unread.
        LEAF_DENSITY = b.comment("Mass per leaf block (kg). Lower makes canopies lighter.")
            .defineInRange("leafWeight", 12.0, 0.1, 10000.0);
        FRICTION = b.comment("Friction between trees and terrain.").defineInRange("friction", 0.8, 0.0, 2.0);
        TIP_ASSIST = b.comment("Keeps a cut tree tipping instead of balancing on its stump.").define("tipAssist", true);
        TRUNKS_BREAK_STANDING_LEAVES = b.comment("Falling trunks break the natural leaves they pass through.").define("trunksBreakStandingLeaves", true);
        // Counted per dimension, so two threads across three loaded dimensions makes six.
        SOLVER_THREADS = b.comment("Physics threads per dimension.").defineInRange("solverThreads", 2, 1, 16);
        b.pop();

        b.push("impacts");
        LEAF_SHATTER_DROPS = b.comment("Leaves broken by a falling tree drop loot.").define("leafShatterDrops", true);
        LEAVES_BREAK_ON_GROUND = b.comment("Leaves driven into the ground break.").define("leavesBreakOnGround", true);
        LEAVES_CRUSH_LEAVES = b.comment("Falling leaves and the leaves they land in, standing or fallen, crush each other.").define("leavesCrushLeaves", false);
        // The floor of 0.05 s is one tick at 20 ticks per second; the default 2.0 s is 40 ticks.
        LEAF_DECAY_SECONDS = b.comment("Seconds for leaves left without logs to decay.").defineInRange("leafDecaySeconds", 2.0, 0.05, 30.0);
        TRUNKS_SNAP = b.comment("Hard impacts snap trunks in two.").define("trunksSnap", true);
        SPLIT_IMPACT = b.comment("Impact speed (m/s) that snaps a trunk.").defineInRange("splitImpact", 30.0, 0.0, 200.0);
        CRUSH_MOBS = b.comment("Falling logs hurt mobs and players they land on.").define("crushMobs", true);
        // Example: a log landing at 10 m/s deals (10 - 4) × 1.5 = 9; at 18 m/s the 21 it would
        // deal is held to the default maximum of 20.
        CRUSH_DAMAGE = b.comment("Damage per m/s above 4 m/s from a log falling onto a mob.").defineInRange("crushDamage", 1.5, 0.0, 100.0);
        MAX_CRUSH_DAMAGE = b.comment("Most damage from one crushing hit.").defineInRange("maxCrushDamage", 20.0, 0.0, 1000.0);
        EXPLOSIONS_AFFECT_TREES = b.comment("Explosions shove fallen trees and blow blocks off them.").define("explosionsAffectTrees", true);
        b.pop();

        b.push("water");
        BUOYANCY = b.comment("Fallen trees float and drift with currents.").define("buoyancy", true);
        CURRENT_SPEED = b.comment("Drift speed in flowing water (m/s).").defineInRange("currentSpeed", 1.5, 0.0, 10.0);
        WATER_SWAY = b.comment("Idle swell that sways floating trees side to side (m/s). 0 disables.").defineInRange("waterSway", 0.4, 0.0, 5.0);
        b.pop();

        b.push("fire");
        TREES_BURN = b.comment("Fallen trees catch fire and burn like trees in the world.").define("treesBurn", true);
        // doFireTick is the game rule; the comment states this setting needs it on.
        FIRE_SPREADS_TO_WORLD = b.comment("Burning trees can light fires around them (needs doFireTick).").define("fireSpreadsToWorld", true);
        FIRE_FALLS_WITH_TREE = b.comment("Fire on a standing tree stays lit when it is felled.").define("fireFallsWithTree", true);
        b.pop();

        b.push("lifetime");
        // The lower bound is the -1 sentinel, so it must stay -1; 86400 is one day in seconds (24
        // × 3600).
        DESPAWN_SECONDS = b.comment("Seconds after settling before a fallen tree despawns. -1 never.").defineInRange("despawnSeconds", -1, -1, 86400);
        DROP_ITEMS_ON_DESPAWN = b.comment("Drop remaining blocks as items on despawn.").define("dropItemsOnDespawn", true);
        b.pop();

        b.push("entities");
        WALKABLE_TRUNKS = b.comment("Fallen trees are solid and carry whatever stands on them.").define("walkableTrunks", true);
        SOLID_LEAVES = b.comment("Fallen leaves are solid to entities too. Off lets you walk through canopies.")
            .define("solidLeaves", true);
        PLAYER_PUSH = b.comment("Push from walking into a fallen tree (N s per tick). 0 disables.")
            .defineInRange("playerPush", 30.0, 0.0, 1000.0);
        LANDING_PUSH = b.comment("Share of a landing's momentum passed to the tree. 0 disables.")
            .defineInRange("landingPush", 1.0, 0.0, 4.0);
        RIDER_WEIGHT = b.comment("Share of a rider's weight pressing on a floating tree. 0 disables.")
            .defineInRange("riderWeight", 1.0, 0.0, 4.0);
        b.pop();

        // ClientPacketHandlers applies synced server values to this SPEC and clears them on
        // disconnect.
        SPEC = b.build();
    }

    private FelledConfig() {}
}
