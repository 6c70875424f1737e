// Stand-in for Minecraft's game modes.
package net.minecraft.world.level;
public enum GameType {
  SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;
  public String getName() { return name().toLowerCase(); }
  /**
   * This stub returns plain English text, where the game returns a translatable component.
   */
  public String displayName() { return name().charAt(0) + name().substring(1).toLowerCase() + " Mode"; }
}
