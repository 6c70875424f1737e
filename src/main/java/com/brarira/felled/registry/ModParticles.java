/*
 * Declares the impact dust particle type as a named entry. Its factory builds an anonymous
 * ParticleType that takes both of its codecs from ImpactDustOptions.
 */
package com.brarira.felled.registry;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ModParticles {

    private ModParticles() {}

    /** Impact dust particle, parameterised by {@link ImpactDustOptions}. */
    public static final Registered<ParticleType<ImpactDustOptions>> IMPACT_DUST = new Registered<>(
            "impact_dust",
            () -> new ParticleType<ImpactDustOptions>(true) {
                // Returning the same record codecs here keeps data files and network packets in
                // one particle format.
                @Override
                public MapCodec<ImpactDustOptions> codec() {
                    return ImpactDustOptions.CODEC;
                }

                @Override
                public StreamCodec<? super RegistryFriendlyByteBuf, ImpactDustOptions> streamCodec() {
                    return ImpactDustOptions.STREAM_CODEC;
                }
            });
}
