package net.minecraft.client.resources.model;
public class ModelManager { public BlockStateModelSet getBlockStateModelSet() { throw null; } }
