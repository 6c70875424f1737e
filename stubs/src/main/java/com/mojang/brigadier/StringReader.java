// Stand-in for brigadier's string reader: a cursor over one command line.
package com.mojang.brigadier;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
public class StringReader {
  private final String string; private int cursor;
  public StringReader(String string) { this.string = string; }
  public String getString() { return string; }
  public int getCursor() { return cursor; }
  public void setCursor(int cursor) { this.cursor = cursor; }
  public boolean canRead(int length) { return cursor + length <= string.length(); }
  public boolean canRead() { return canRead(1); }
  public char peek() { return string.charAt(cursor); }
  public void skip() { cursor++; }
  public String getRemaining() { return string.substring(cursor); }
  /**
   * Stops only at a space, unlike brigadier, which stops at any character other than digits,
   * letters, underscore, hyphen, period and plus.
   */
  public String readUnquotedString() { int start = cursor; while (canRead() && peek() != ' ') skip(); return string.substring(start, cursor); }
  private String number(String kind) throws CommandSyntaxException {
    // Also accepts '+', 'e' and 'E', which brigadier's number reading does not.
    int start = cursor; while (canRead() && (Character.isDigit(peek()) || peek() == '.' || peek() == '-' || peek() == '+' || peek() == 'e' || peek() == 'E')) skip();
    if (start == cursor) throw new CommandSyntaxException("Expected " + kind);
    return string.substring(start, cursor);
  }
  public int readInt() throws CommandSyntaxException {
    int start = cursor; String s = number("integer");
    try { return Integer.parseInt(s); } catch (NumberFormatException e) { cursor = start; throw new CommandSyntaxException("Invalid integer '" + s + "'"); }
  }
  public double readDouble() throws CommandSyntaxException {
    int start = cursor; String s = number("double");
    try { return Double.parseDouble(s); } catch (NumberFormatException e) { cursor = start; throw new CommandSyntaxException("Invalid double '" + s + "'"); }
  }
  public float readFloat() throws CommandSyntaxException {
    int start = cursor; String s = number("float");
    try { return Float.parseFloat(s); } catch (NumberFormatException e) { cursor = start; throw new CommandSyntaxException("Invalid float '" + s + "'"); }
  }
  public boolean readBoolean() throws CommandSyntaxException {
    int start = cursor; String s = readUnquotedString();
    if (s.equals("true")) return true; if (s.equals("false")) return false;
    cursor = start; throw new CommandSyntaxException(s.isEmpty() ? "Expected bool" : "Invalid bool, expected true or false but found '" + s + "'");
  }
}
