/*
 * Describes one impact dust particle as the impacted block state plus a scale. A map codec serves
 * data files and a stream codec serves the network, and the type is read from the registered
 * particle entry.
 */
package com.brarira.felled.registry;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Carries the impacted block's state and the burst scale of an impact dust particle.
 */
public record ImpactDustOptions(BlockState state, float scale) implements ParticleOptions {

    /**
     * In data form block_state is required, while scale may be omitted and then defaults to 1.
     */
    public static final MapCodec<ImpactDustOptions> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            BlockState.CODEC.fieldOf("block_state").forGetter(ImpactDustOptions::state),
            Codec.FLOAT.optionalFieldOf("scale", 1F).forGetter(ImpactDustOptions::scale)
    ).apply(i, ImpactDustOptions::new));

    /**
     * Sends the state as its id in the block state registry, then the scale as a float.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ImpactDustOptions> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.idMapper(Block.BLOCK_STATE_REGISTRY), ImpactDustOptions::state,
            ByteBufCodecs.FLOAT, ImpactDustOptions::scale,
            ImpactDustOptions::new
    );

    @Override
    public ParticleType<?> getType() {
        // Reads the bound entry, so the particle type must be registered and bound before this is
        // called.
        return ModParticles.IMPACT_DUST.get();
    }
}
