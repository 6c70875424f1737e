// Stand-in for Minecraft's shape factory.
package net.minecraft.world.phys.shapes;
import net.minecraft.world.phys.AABB; import java.util.List;
public final class Shapes {
  private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1))), EMPTY = new VoxelShape(List.of());
  public static VoxelShape block() { return BLOCK; }
  public static VoxelShape empty() { return EMPTY; }
  /**
   * Unlike Minecraft, a zero-size box isn't empty().
   */
  public static VoxelShape create(AABB box) { return new VoxelShape(List.of(box)); }
}
