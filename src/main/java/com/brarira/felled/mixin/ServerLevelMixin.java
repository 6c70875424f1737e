/*
 * Injects at the head of ServerLevel.onBlockStateChange, so each server-side block change, with
 * its position and its old and new states, reaches CutLogs before the level's own handling runs.
 */
package com.brarira.felled.mixin;

import com.brarira.felled.tree.CutLogs;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
abstract class ServerLevelMixin {
    /**
     * Hands every block change on the server to {@link CutLogs}, so cut logs are remembered.
     */
    @Inject(method = "onBlockStateChange", at = @At("HEAD"))
    private void felled$onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a ServerLevel at
        // compile time; at runtime this is the level itself.
        CutLogs.onBlockChanged((ServerLevel) (Object) this, pos, oldState, newState);
    }
}
