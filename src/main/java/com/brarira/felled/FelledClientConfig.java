package com.brarira.felled;

import com.brarira.felled.config.ConfigSpec;

/**
 * Client-only settings, stored in {@code felled-client.toml}.
 */
public final class FelledClientConfig {
    public static final ConfigSpec SPEC;

    /** Multiplier on impact dust. {@code 0} turns it off entirely. */
    public static final ConfigSpec.DoubleValue DUST_AMOUNT;
    /** Blend between the block's measured colour (0) and grey (1). */
    public static final ConfigSpec.DoubleValue DUST_DESATURATION;
    /** Multiplier on smoke from burning trees. {@code 0} turns it off. */
    public static final ConfigSpec.DoubleValue FIRE_SMOKE;

    /**
     * Hide the inner leaf faces of fallen trees. Faster, at the cost of a flatter look.
     * Off by default.
     */
    public static final ConfigSpec.BooleanValue CULL_INNER_LEAVES;

    static {
        // SPEC is assigned last; every value must be defined on the builder before build() runs.
        ConfigSpec.Builder b = new ConfigSpec.Builder();
        // At 0, impactDust returns before spawning anything.
        DUST_AMOUNT = b.comment("Impact dust multiplier. 0 disables.")
            .defineInRange("dustAmount", 1.0, 0.0, 3.0);
        FIRE_SMOKE = b.comment("Burning tree smoke multiplier. 0 disables.")
            .defineInRange("fireSmoke", 1.0, 0.0, 3.0);
        // Read only when a block's dust colour is first sampled, so a new value reaches cached
        // blocks only once their sprite changes.
        DUST_DESATURATION = b.comment("How grey impact dust is.")
            .defineInRange("dustDesaturation", 0.3, 0.0, 1.0);
        CULL_INNER_LEAVES = b.comment("Hide inner leaf faces on fallen trees. Faster, flatter look.")
            .define("cullInnerLeaves", false);
        SPEC = b.build();
    }

    private FelledClientConfig() {}
}
