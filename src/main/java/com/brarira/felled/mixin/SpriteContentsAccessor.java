/*
 * Exposes the private originalImage field of SpriteContents through a Mixin accessor, so other
 * code can read a sprite's NativeImage.
 */
package com.brarira.felled.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SpriteContents.class)
public interface SpriteContentsAccessor {
    @Accessor("originalImage")
    NativeImage felled$originalImage();
}
