// Stand-in for Minecraft's texture material.
package net.minecraft.client.resources.model;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
public interface Material { TextureAtlasSprite sprite(); }
