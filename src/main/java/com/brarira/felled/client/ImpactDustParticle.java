/*
 * Builds impact dust particles: the Provider creates one per spawn, passing the options that carry
 * the struck block state and a size factor. The constructor randomises sprite, size, velocity,
 * colour (from DustColors) and alpha once; tick then damps, moves, grows and fades the particle
 * until it is removed.
 */
package com.brarira.felled.client;

import com.brarira.felled.registry.ImpactDustOptions;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.util.RandomSource;

/**
 * Dust kicked up where a falling tree meets the world: drifting, slowly
 * growing and fading out.
 */
public class ImpactDustParticle extends SingleQuadParticle {

    /**
     * Lifetime is 70 to 119 ticks, so fading starts between tick 20 and 69; at 0.018 per tick, 50
     * ticks take 0.9 off an alpha that starts at 0.85 to 0.95.
     */
    private static final int FADE_TICKS = 50;

    protected ImpactDustParticle(ClientLevel level, double x, double y, double z,
                              double xd, double yd, double zd, ImpactDustOptions options,
                              SpriteSet sprites) {
        super(level, x, y, z, sprites.first());
        this.setSprite(sprites.get(this.random));
        // Example: an options scale of 1.0 gives 3.0 × 0.75 to 1.25, so a factor between 2.25 and
        // 3.75.
        this.scale(3.0F * options.scale() * (0.75F + this.random.nextFloat() * 0.5F));
        // A fixed collision box, independent of the quad size.
        this.setSize(0.25F, 0.25F);
        this.lifetime = 70 + this.random.nextInt(50);
        this.gravity = 3e-6F;
        this.hasPhysics = true;
        // Horizontal jitter on top of the given velocity; always a slight upward drift.
        this.xd = xd + (this.random.nextFloat() * 2.0F - 1.0F) * 0.02F;
        // Taking the absolute value means a downward input still rises, e.g. yd = -0.05 gives
        // 0.023 to 0.035.
        this.yd = Math.abs(yd) * 0.3 + 0.008 + this.random.nextFloat() * 0.012F;
        this.zd = zd + (this.random.nextFloat() * 2.0F - 1.0F) * 0.02F;

        // The block's sampled colour, slightly darkened at random per particle.
        int color = DustColors.colorOf(options.state());
        float shade = 0.88F + this.random.nextFloat() * 0.12F;
        this.rCol = ((color >> 16) & 0xFF) / 255.0F * shade;
        this.gCol = ((color >> 8) & 0xFF) / 255.0F * shade;
        this.bCol = (color & 0xFF) / 255.0F * shade;

        this.setAlpha(0.85F + this.random.nextFloat() * 0.1F);
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        // age is compared before it is incremented, and an alpha faded to zero ends the particle
        // early.
        if (this.age++ >= this.lifetime || this.alpha <= 0.0F) { this.remove(); return; }

        // Small random horizontal drift, then damping.
        this.xd += this.random.nextFloat() / 5000.0F * (this.random.nextBoolean() ? 1 : -1);
        this.zd += this.random.nextFloat() / 5000.0F * (this.random.nextBoolean() ? 1 : -1);
        this.xd *= 0.92;
        this.zd *= 0.92;
        // Gravity is tiny next to the 0.985 damping, so the upward drift decays slowly rather than
        // reversing quickly.
        this.yd = this.yd * 0.985 - this.gravity;
        this.move(this.xd, this.yd, this.zd);

        // Grows 0.4% per tick, about 1.49 times over 100 ticks.
        this.quadSize *= 1.004F;

        // Fade out over the last FADE_TICKS ticks.
        if (this.age >= this.lifetime - FADE_TICKS && this.alpha > 0.01F) {
            this.alpha = Math.max(0.0F, this.alpha - 0.018F);
        }
    }

    @Override
    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<ImpactDustOptions> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(ImpactDustOptions options, ClientLevel level, double x, double y, double z,
                                       double xd, double yd, double zd, RandomSource random) {
            return new ImpactDustParticle(level, x, y, z, xd, yd, zd, options, this.sprites);
        }
    }
}
