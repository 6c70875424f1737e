/*
 * Tests CutLogs' per-level set of cut log positions on a bare server. A log turning into something
 * else is recorded. The set is capped, with oldest-first eviction whose order survives save and
 * reload. Only log changes count, and a log put back removes its entry.
 */
package com.brarira.felled.tree;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CutLogsTest {
    private static final BlockState LOG = Blocks.OAK_LOG.defaultBlockState();
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    @TempDir Path dir;
    private MinecraftServer server;

    @AfterEach
    void stop() {
        server.stop();
    }

    private ServerLevel level() {
        server = new MinecraftServer(dir);
        return server.overworld();
    }

    /**
     * Records a log at y 64 turning into air, the change a cut makes.
     */
    private static void cut(ServerLevel level, int x) {
        CutLogs.onBlockChanged(level, new BlockPos(x, 64, 0), LOG, AIR);
    }

    /**
     * Checks membership by the packed long of the same position; the boolean only tells the
     * overloads apart.
     */
    private static boolean cut(ServerLevel level, int x, boolean unused) {
        return CutLogs.get(level).contains(new BlockPos(x, 64, 0).asLong());
    }

    @Test
    void oldestCutIsEvictedPastTheMaximumInSavedOrder() {
        ServerLevel level = level();
        // Fills the set with 65,536 distinct cuts. Re-cutting x 0 then moves it to the newest end,
        // so x 1 becomes the oldest.
        for (int x = 0; x < 65_536; x++) cut(level, x);
        cut(level, 0);
        server.saveAll();
        server.stop();

        level = level();
        // One more cut after reload evicts exactly one entry, x 1, showing that the saved order
        // was kept.
        cut(level, 70_000);
        assertTrue(cut(level, 0, true), "re-cut moved to newest");
        assertFalse(cut(level, 1, true), "oldest evicted");
        assertTrue(cut(level, 2, true));
        assertTrue(cut(level, 70_000, true));
    }

    @Test
    void onlyLogChangesCountAndALogPutBackIsForgotten() {
        ServerLevel level = level();
        cut(level, 5);
        // Air turning into stone was never a log, so nothing is recorded.
        CutLogs.onBlockChanged(level, new BlockPos(6, 64, 0), AIR, Blocks.STONE.defaultBlockState());
        // One log replaced by another log is not a cut.
        CutLogs.onBlockChanged(level, new BlockPos(7, 64, 0), LOG, Blocks.BIRCH_LOG.defaultBlockState());
        assertTrue(cut(level, 5, true));
        assertFalse(cut(level, 6, true));
        assertFalse(cut(level, 7, true));
        // Putting a log back at a cut position forgets that cut.
        CutLogs.onBlockChanged(level, new BlockPos(5, 64, 0), AIR, LOG);
        assertFalse(cut(level, 5, true));
    }
}
