/*
 * Builds a bare server level and client and registers the impact_dust particle type and the
 * falling_tree entity type. The dust provider is replaced by one that records each spawn position
 * in SPAWNED instead of making a particle. One falling tree holding a single oak log cell is
 * placed with identity rotation at 10 70 10. It is then hit through ClientTreeEffects.impactDust,
 * and the tests check where dust appears and how many puffs strength and DUST_AMOUNT give.
 */
package com.brarira.felled.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brarira.felled.Felled;
import com.brarira.felled.FelledClientConfig;
import com.brarira.felled.entity.FallingTreeEntity;
import com.brarira.felled.registry.ImpactDustOptions;
import com.brarira.felled.registry.ModEntities;
import com.brarira.felled.registry.ModParticles;
import com.brarira.zarith.group.BlockGrid;
import com.brarira.zarith.group.CellKind;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The dust a client makes for one impact on a lone log cell whose corner is at 10 70 10. */
class ImpactDustTest {
    /**
     * Static because the provider lambda, registered once in client(), writes here for every test.
     */
    private static final List<double[]> SPAWNED = new ArrayList<>();
    private static FallingTreeEntity tree;

    @BeforeAll
    static void client() throws Exception {
        ServerLevel level = new MinecraftServer(Files.createTempDirectory("dust")).overworld();
        Minecraft.start(level);
        ParticleType<ImpactDustOptions> dust = Registry.register(BuiltInRegistries.PARTICLE_TYPE,
                Felled.id("impact_dust"), ModParticles.IMPACT_DUST.create());
        // create() runs the entry's factory only at the register call above; bind then points the
        // entry at the registered type.
        ModParticles.IMPACT_DUST.bind(() -> dust);
        EntityType<FallingTreeEntity> type = Registry.register(BuiltInRegistries.ENTITY_TYPE,
                Felled.id("falling_tree"), ModEntities.FALLING_TREE.create());
        ModEntities.FALLING_TREE.bind(() -> type);
        // The provider records the position and returns null, so the tests see positions only.
        Minecraft.getInstance().particleEngine.register(dust, sprites -> (options, at, x, y, z, xd, yd, zd, random) -> {
            SPAWNED.add(new double[] {x, y, z});
            return null;
        });
        BlockGrid grid = new BlockGrid();
        grid.add(0, 0, 0, Blocks.OAK_LOG.defaultBlockState(), CellKind.SOLID);
        tree = FallingTreeEntity.create(level, grid, new Vector3d(10, 70, 10), new Quaternionf(),
                new Vector3f(), new Vector3f(), null);
    }

    @AfterEach
    void reset() {
        SPAWNED.clear();
        // Restores full dust, since countFollowsStrengthAndAmount lowers DUST_AMOUNT.
        FelledClientConfig.DUST_AMOUNT.set(1.0);
    }

    /**
     * Clears first so the count covers this one hit only, with direction 0, -1, 0.
     */
    private static int dust(float strength) {
        SPAWNED.clear();
        ClientTreeEffects.impactDust(tree, 0, 0, -1, 0, strength);
        return SPAWNED.size();
    }

    @Test
    void dustComesOffTheFaceThatMeetsTheHit() {
        ClientTreeEffects.impactDust(tree, 0, 0, -1, 0, 5);
        // A downward hit meets the bottom face at y 70, and every puff sits 0.1 above it, at 70.1.
        for (double[] p : SPAWNED) assertEquals(70.1, p[1], 1e-6);
        SPAWNED.clear();
        ClientTreeEffects.impactDust(tree, 0, 0.9f, 0.2f, 0, 5);
        // 0.9 outweighs 0.2, so the +x face at x 11 is chosen and the puffs sit 0.1 inside it, at
        // 10.9.
        for (double[] p : SPAWNED) assertEquals(10.9, p[0], 1e-6);
        assertEquals(6, SPAWNED.size());
    }

    @Test
    void countFollowsStrengthAndAmount() {
        // At full amount, strength 1 gives 4 puffs, 5 gives 6 and 40 gives 14.
        assertEquals(6, dust(5));
        assertEquals(4, dust(1));
        assertEquals(14, dust(40));
        FelledClientConfig.DUST_AMOUNT.set(0.5);
        // An amount of 0.5 halves the 6 puffs of strength 5 to 3.
        assertEquals(3, dust(5));
        FelledClientConfig.DUST_AMOUNT.set(0.0);
        // An amount of zero gives no dust even at strength 40.
        assertEquals(0, dust(40));
    }
}
