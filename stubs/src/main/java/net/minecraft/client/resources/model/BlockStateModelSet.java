package net.minecraft.client.resources.model;
import net.minecraft.world.level.block.state.BlockState;
public class BlockStateModelSet { public BlockStateModel get(BlockState state) { throw null; } }
