// Stand-in for NeoForge's registration event, fired once on the mod bus.
package net.neoforged.neoforge.registries;
public class RegisterEvent extends net.neoforged.bus.api.Event {}
