package com.brarira.felled.tree;

import com.mojang.serialization.Codec;
import com.brarira.felled.Felled;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Positions where a log was replaced by something else, so {@link TreeScanner} can treat them
 * as cuts. A position is forgotten as soon as a log stands there again; the oldest entries are
 * evicted once more than {@link #MAX} are stored.
 */
public final class CutLogs extends SavedData {

    /** Maximum number of remembered cut positions. */
    private static final int MAX = 65_536;

    /**
     * Positions are saved in insertion order, so loading rebuilds the same oldest-first eviction
     * order.
     */
    private static final Codec<CutLogs> CODEC = Codec.LONG.listOf().fieldOf("positions").codec()
            .xmap(CutLogs::of, cuts -> List.copyOf(cuts.positions));

    private static final SavedDataType<CutLogs> TYPE = new SavedDataType<>(
            Felled.id("cut_logs"), CutLogs::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    private final LongLinkedOpenHashSet positions = new LongLinkedOpenHashSet();

    public static CutLogs get(ServerLevel level) {
        // With no save present, this creates an empty instance.
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    private static CutLogs of(List<Long> saved) {
        CutLogs cuts = new CutLogs();
        for (long pos : saved) cuts.positions.add(pos);
        return cuts;
    }

    /** Records a log turning into something else, and forgets the position once a log returns. */
    public static void onBlockChanged(ServerLevel level, BlockPos pos,
                                      BlockState oldState, BlockState newState) {
        boolean was = TreeScanner.isLog(oldState);
        boolean is = TreeScanner.isLog(newState);
        // Only log/non-log transitions matter. Log-to-log and other-to-other changes leave the set
        // untouched.
        if (was == is) return;

        CutLogs cuts = get(level);
        // Chopping a log stores its position. Placing a log back there removes it.
        if (was) cuts.add(pos.asLong());
        else cuts.remove(pos.asLong());
    }

    public boolean contains(long pos) {
        return this.positions.contains(pos);
    }

    private void add(long pos) {
        // Re-adding a stored position moves it to newest, so it is evicted last. Past 65,536
        // entries, the oldest are dropped.
        this.positions.addAndMoveToLast(pos);
        while (this.positions.size() > MAX) this.positions.removeFirstLong();
        // This is marked dirty even for a position already present, because its order changed.
        setDirty();
    }

    private void remove(long pos) {
        // Data is only marked dirty when something was actually removed.
        if (this.positions.remove(pos)) setDirty();
    }
}
