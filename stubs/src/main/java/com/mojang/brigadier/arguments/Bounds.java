// Stand-in for brigadier's range check shared by its numeric arguments.
package com.mojang.brigadier.arguments;
import com.mojang.brigadier.StringReader; import com.mojang.brigadier.exceptions.CommandSyntaxException;
final class Bounds {
  private Bounds() {}
  static <T extends Number> T check(StringReader reader, int start, String what, T value, T min, T max) throws CommandSyntaxException {
    // Compares as doubles; brigadier compares longs exactly, so large longs may round here.
    if (value.doubleValue() < min.doubleValue()) { reader.setCursor(start); throw new CommandSyntaxException(what + " must not be less than " + min + ", found " + value); }
    if (value.doubleValue() > max.doubleValue()) { reader.setCursor(start); throw new CommandSyntaxException(what + " must not be more than " + max + ", found " + value); }
    return value;
  }
}
