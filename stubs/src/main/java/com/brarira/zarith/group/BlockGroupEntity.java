package com.brarira.zarith.group;
import com.brarira.zarith.core.physics.BodySettings; import com.brarira.zarith.core.physics.Body;
import it.unimi.dsi.fastutil.ints.IntList; import it.unimi.dsi.fastutil.longs.Long2IntMap;
import net.minecraft.nbt.CompoundTag; import net.minecraft.resources.ResourceKey; import net.minecraft.server.level.ServerLevel; import net.minecraft.sounds.SoundEvent;
import net.minecraft.core.Direction; import net.minecraft.world.damagesource.DamageType; import net.minecraft.world.entity.Entity; import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player; import net.minecraft.world.item.ItemStack; import net.minecraft.world.level.Level; import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB; import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf; import org.joml.Vector3d; import org.joml.Vector3f; import java.util.BitSet; import java.util.List;
public abstract class BlockGroupEntity extends Entity {
  protected BlockGrid grid; protected Quaternionf rotation; protected Vector3f linear, angular; protected Body body; protected Vector3d origin;
  protected int restingTicks; protected Long2IntMap fires; protected BitSet wetCells;
  protected BlockGroupEntity(EntityType<? extends BlockGroupEntity> type, Level level) { super(type, level); }
  public record Impact(int cell, Vector3d at, Vector3f direction, float strength) {}
  // hooks overridden by the project
  protected abstract BlockGroupEntity newPiece(ServerLevel level);
  protected void onPieceSpawned(BlockGroupEntity piece) {}
  protected float cellDensity(int cell) { throw null; }
  protected void configureBody(BodySettings body) {}
  protected boolean wantsSolid() { throw null; }
  protected boolean softBlocksEntities() { throw null; }
  protected float buoyancy(int cell) { throw null; }
  protected float fluidDrag(int cell, boolean lava) { throw null; }
  protected float currentSpeed() { throw null; }
  protected double swayAmount() { throw null; }
  protected float riderWeightShare() { throw null; }
  protected float landingShare() { throw null; }
  protected float pushImpulse(float speed) { throw null; }
  protected boolean burns() { throw null; }
  protected boolean fireSpreadsToWorld() { throw null; }
  protected boolean crushes() { throw null; }
  protected float crushDamage(float speed) { throw null; }
  protected ResourceKey<DamageType> crushDamageType() { throw null; }
  protected Player crushAttacker(ServerLevel level) { throw null; }
  protected boolean explosionsAffect() { throw null; }
  protected boolean blastBreaks(int cell, double distance, float radius) { throw null; }
  protected boolean canStrip(int cell) { throw null; }
  protected SoundEvent impactSound(boolean heavy, BlockState state) { throw null; }
  protected float impactSize() { throw null; }
  protected void impactDust(ServerLevel level, Impact impact, double x, double y, double z) {}
  public double smokeAmount() { throw null; }
  public boolean cullsInnerSoft() { throw null; }
  protected void onJoinedLevel() {}
  protected void onLeftLevel() {}
  protected void onPose(ServerLevel level) {}
  protected void onAwake(ServerLevel level) {}
  protected void onSettle(ServerLevel level, boolean wokeThisTick) {}
  protected void onEndTick(ServerLevel level) {}
  protected void onImpacts(ServerLevel level, List<Impact> impacts) {}
  protected boolean looseComponent(ServerLevel level, IntList cells) { throw null; }
  protected void noSolidsLeft(ServerLevel level) {}
  protected void onCellsRemoved(ServerLevel level, IntList removed) {}
  protected String saveKey() { throw null; }
  protected void readGroup(CompoundTag tag) {}
  protected void writeGroup(CompoundTag tag) {}
  // inherited helpers called by the project
  protected void setup(BlockGrid grid, Vector3d origin, Quaternionf rotation, Vector3f linVel, Vector3f angVel) {}
  public BlockGrid grid() { throw null; }
  public int cellAt(double x, double y, double z) { throw null; }
  public Vector3d cellToWorld(int cell, Vector3d dest) { throw null; }
  public Vector3f pointVelocity(int cell, Vector3f dest) { throw null; }
  protected void burst(ServerLevel level, IntList cells, boolean drops) {}
  protected void removeCells(ServerLevel level, IntList cells) {}
  protected void finishRemoval(ServerLevel level, IntList removed) {}
  protected boolean onFire(int cell) { throw null; }
  protected void spawnDrop(ServerLevel level, ItemStack stack, Vector3d at) {}
  protected void dropEverything(ServerLevel level) {}
  protected void separate(ServerLevel level, List<IntList> pieces, IntList gone) {}
  public boolean isSolid() { throw null; }
  public double topAt(double x, double z) { throw null; }
  public boolean touches(AABB box) { throw null; }
  public double surfaceGap(AABB box) { throw null; }
  public void nudge(float vx, float vy, float vz) {}
  public void igniteNear(Vec3 at, double radius) {}
  public void landed(Entity entity, float fallDistance) {}
  public double sweep(AABB box, Direction.Axis axis, double distance) { throw null; }
  public double sweepNormalX() { throw null; }
  public double sweepNormalY() { throw null; }
  public double sweepNormalZ() { throw null; }
  public Vector3f worldDirection(float x, float y, float z) { throw null; }
  public void localToWorld(double x, double y, double z, Vector3d dest) {}
  public void catchFires(Long2IntMap fires) {}
  protected static void readVector(CompoundTag tag, String key, Vector3f dest) {}
  protected static void writeVector(CompoundTag tag, String key, Vector3f value) {}
}
