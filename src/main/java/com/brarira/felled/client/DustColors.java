package com.brarira.felled.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.brarira.felled.FelledClientConfig;
import com.brarira.felled.mixin.SpriteContentsAccessor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The colour of a block's dust, read from its particle texture.
 *
 * <p>The cached colour belongs to one sprite, so the sprite is stored alongside it;
 * when a reload replaces the sprite, the state is sampled afresh.</p>
 */
public final class DustColors {
    private DustColors() {}

    private record Sampled(TextureAtlasSprite sprite, int color) {}

    private static final Map<BlockState, Sampled> CACHE = new ConcurrentHashMap<>();

    public static int colorOf(BlockState state) {
        // Looked up on every call, so a reload that swaps the sprite is caught by the identity
        // check below.
        TextureAtlasSprite sprite = Minecraft.getInstance().getModelManager().getBlockStateModelSet()
            .get(state).particleMaterial().sprite();
        Sampled cached = CACHE.get(state);
        if (cached != null && cached.sprite == sprite) return cached.color;

        int color = sample(sprite);
        // Two threads may sample the same state at once; whichever put lands last is kept.
        CACHE.put(state, new Sampled(sprite, color));
        return color;
    }

    private static int sample(TextureAtlasSprite sprite) {
        try {
            NativeImage image = ((SpriteContentsAccessor) sprite.contents()).felled$originalImage();
            int width = sprite.contents().width();
            int height = sprite.contents().height();

            // Plain average of the mostly opaque pixels.
            long r = 0, g = 0, b = 0, n = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int argb = image.getPixel(x, y);
                    int alpha = argb >>> 24 & 0xFF;
                    // Skipping pixels under half alpha keeps cut-out gaps in the texture from
                    // darkening the average.
                    if (alpha < 128) continue;
                    r += argb >> 16 & 0xFF;
                    g += argb >> 8 & 0xFF;
                    b += argb & 0xFF;
                    n++;
                }
            }
            if (n == 0) return 0x9C8A6E; // fallback when every pixel is see-through

            float fr = (float) r / n;
            float fg = (float) g / n;
            float fb = (float) b / n;

            // Blend toward grey by the configured amount, then lighten a little.
            float grey = fr * 0.30F + fg * 0.59F + fb * 0.11F;
            // Read only when sampling; cached colours keep the blend they were taken with.
            float t = FelledClientConfig.DUST_DESATURATION.get().floatValue();
            fr += (grey - fr) * t;
            fg += (grey - fg) * t;
            fb += (grey - fb) * t;

            // Example: 100 becomes 116; 230 would be 256.4 and is held at 255.
            fr = Math.min(255F, fr * 1.08F + 8F);
            fg = Math.min(255F, fg * 1.08F + 8F);
            fb = Math.min(255F, fb * 1.08F + 8F);

            // Each channel lies between 8 and 255, so the packed value is plain RGB with no alpha
            // bits.
            return (int) fr << 16 | (int) fg << 8 | (int) fb;
        } catch (Throwable t) {
            // A sprite whose pixels can't be read gets the fallback colour.
            return 0x9C8A6E;
        }
    }
}
