package net.minecraft.world.phys.shapes;
public final class Shapes { public static VoxelShape block() { throw null; } public static VoxelShape empty() { throw null; } }
