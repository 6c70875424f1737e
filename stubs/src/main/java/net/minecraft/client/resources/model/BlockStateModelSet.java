// Stand-in for Minecraft's block state models: each block's particle sprite is a 16x16 image of the block's colour.
package net.minecraft.client.resources.model;
import com.mojang.blaze3d.platform.NativeImage; import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.block.Block; import net.minecraft.world.level.block.state.BlockState; import java.util.HashMap; import java.util.Map; import java.util.Random;
public class BlockStateModelSet {
  private final Map<Block, BlockStateModel> models = new HashMap<>();
  public BlockStateModel get(BlockState state) { return models.computeIfAbsent(state.getBlock(), BlockStateModelSet::model); }
  private static BlockStateModel model(Block block) {
    // This stub makes the sprite from the block's colour with seeded noise, where the game takes
    // it from the model's textures.
    int rgb = block.color(); Random random = new Random(rgb); NativeImage image = new NativeImage(16, 16);
    for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
      int d = random.nextInt(17) - 8, argb = 0xFF000000;
      for (int shift = 16; shift >= 0; shift -= 8) argb |= Math.max(0, Math.min(255, (rgb >> shift & 0xFF) + d)) << shift;
      image.setPixel(x, y, argb);
    }
    TextureAtlasSprite sprite = new TextureAtlasSprite(image);
    return () -> () -> sprite;
  }
}
