// Stand-in for brigadier's command tree node: a literal (type null) or an argument, with its children by name.
package com.mojang.brigadier.tree;
import com.mojang.brigadier.Command; import com.mojang.brigadier.StringReader; import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException; import java.util.Collection; import java.util.LinkedHashMap; import java.util.Map; import java.util.function.Predicate;
public class CommandNode<S> {
  private final String name; private final ArgumentType<?> type; private final Predicate<S> requirement; private Command<S> command;
  private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
  public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement) { this.name = name; this.type = type; this.command = command; this.requirement = requirement; }
  public String getName() { return name; }
  public boolean isLiteral() { return type == null; }
  public Command<S> getCommand() { return command; }
  public boolean canUse(S source) { return requirement.test(source); }
  public Collection<CommandNode<S>> getChildren() { return children.values(); }
  public void addChild(CommandNode<S> node) {
    CommandNode<S> old = children.get(node.name);
    if (old == null) { children.put(node.name, node); return; }
    if (node.command != null) old.command = node.command;
    for (CommandNode<S> child : node.getChildren()) old.addChild(child);
  }
  public Object parse(StringReader reader) throws CommandSyntaxException {
    if (type != null) return type.parse(reader);
    // Matches through readUnquotedString, so a literal with characters outside that set never
    // matches; brigadier compares the literal's exact characters, then needs a space or the end.
    int start = reader.getCursor(); String word = reader.readUnquotedString();
    if (!word.equals(name)) { reader.setCursor(start); throw new CommandSyntaxException("Expected literal " + name); }
    return word;
  }
}
