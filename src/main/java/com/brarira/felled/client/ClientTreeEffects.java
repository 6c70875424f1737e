package com.brarira.felled.client;

import com.brarira.felled.FelledClientConfig;
import com.brarira.felled.entity.FallingTreeEntity;
import com.brarira.felled.registry.ImpactDustOptions;
import com.brarira.zarith.group.BlockGrid;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * The client-side surface effects of a falling tree: impact dust.
 */
public final class ClientTreeEffects {
    private ClientTreeEffects() {}

    /** The six sides of a unit cube: +x, -x, +y, -y, +z, -z. */
    private static final int[][] FACES = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    /** Turns a fractional particle count into a whole one by rolling the remainder as a probability. */
    private static int scaled(double count, RandomSource random) {
        int whole = (int) count;
        // Example: 2.3 gives 2, plus 1 with probability 0.3, so the mean stays 2.3.
        return whole + (random.nextDouble() < count - whole ? 1 : 0);
    }

    /** A unit vector in the face plane, used as one in-plane spawn axis. */
    private static int[] inPlane(int[] f) {
        // An x face takes the y axis; a y or z face takes the x axis, which lies in both planes.
        return f[0] != 0 ? new int[]{0, 1, 0} : new int[]{1, 0, 0};
    }

    /** The in-plane axis completing {@code f} and {@code a}, so the three stay right-handed. */
    private static int[] cross(int[] f, int[] a) {
        // Example: f = +x, a = +y gives b = +z.
        return new int[]{
            f[1] * a[2] - f[2] * a[1],
            f[2] * a[0] - f[0] * a[2],
            f[0] * a[1] - f[1] * a[0]
        };
    }

    /**
     * A spray of the struck block's dust from the edges of the cell face that best
     * matches the hit direction. How much, how large and how fast scale with the
     * strength of the blow.
     */
    public static void impactDust(FallingTreeEntity tree, int cellId, float dx, float dy, float dz, float strength) {
        ClientLevel level = Minecraft.getInstance().level;
        double amount = FelledClientConfig.DUST_AMOUNT.get();
        BlockGrid blocks = tree.grid();
        if (level == null || amount <= 0 || !blocks.exists(cellId)) return;
        RandomSource random = level.getRandom();

        // The surface face whose outward normal agrees most with the hit axis.
        int face = 0;
        // If no score beats -2, face stays 0 (+x).
        float best = -2;
        for (int i = 0; i < 6; i++) {
            Vector3f n = tree.worldDirection(FACES[i][0], FACES[i][1], FACES[i][2]);
            float d = n.x * dx + n.y * dy + n.z * dz;
            if (d > best) { best = d; face = i; }
        }
        int[] f = FACES[face];
        int[] a = inPlane(f);
        int[] b = cross(f, a);

        // Strength 5 gives 6 particles at amount 1 and 3 at amount 0.5; the clamp keeps the base
        // count between 4 and 14 before scaling.
        int count = scaled(Mth.clamp(strength * 1.2F, 4, 14) * amount, random);
        // Strength 7 gives unit scale and strength 8 gives unit push; both stay within their clamp
        // ranges.
        float scale = Mth.clamp(strength / 7F, 0.7F, 1.5F);
        float push = Mth.clamp(strength / 8F, 0.6F, 1.5F);

        ImpactDustOptions options = new ImpactDustOptions(blocks.state(cellId), scale);
        Vector3d at = new Vector3d();
        for (int i = 0; i < count; i++) {
            // A random point on one of the four edges of the face.
            double t = random.nextDouble() - 0.5;
            int side = random.nextInt(4);
            // Sides 0 and 1 fix s at the face's edges and slide r; sides 2 and 3 fix r and slide
            // s.
            double s = side == 0 ? -0.5 : side == 1 ? 0.5 : t;
            double r = side < 2 ? t : side == 2 ? -0.5 : 0.5;

            // The launch direction points outward from the face centre, in the tree frame;
            // the particle itself moves in world space.
            double ox = a[0] * s + b[0] * r;
            double oy = a[1] * s + b[1] * r;
            double oz = a[2] * s + b[2] * r;
            // One of s and r is always ±0.5, so length is at least 0.5 and never zero.
            double length = Math.sqrt(ox * ox + oy * oy + oz * oz);
            ox /= length; oy /= length; oz /= length;

            // 0.4 along the face normal, then 0.12 further out along the launch direction.
            tree.localToWorld(blocks.cx(cellId) + f[0] * 0.4 + a[0] * s + b[0] * r + ox * 0.12,
                blocks.cy(cellId) + f[1] * 0.4 + a[1] * s + b[1] * r + oy * 0.12,
                blocks.cz(cellId) + f[2] * 0.4 + a[2] * s + b[2] * r + oz * 0.12, at);
            Vector3f out = tree.worldDirection((float) ox, (float) oy, (float) oz);

            double speed = (0.04 + random.nextDouble() * 0.07) * push;
            level.addParticle(options,
                at.x, at.y, at.z,
                out.x * speed,
                0.010 + Math.max(0F, out.y) * speed,
                out.z * speed);
        }
    }
}
