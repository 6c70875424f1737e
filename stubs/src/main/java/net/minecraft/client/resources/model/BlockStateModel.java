// Stand-in for Minecraft's block state model.
package net.minecraft.client.resources.model;
public interface BlockStateModel { Material particleMaterial(); }
