package net.minecraft.client.resources.model;
public interface BlockStateModel { Material particleMaterial(); }
