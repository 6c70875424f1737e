// Stand-in for Forge's registration event, fired once on the mod bus.
package net.minecraftforge.registries;
public class RegisterEvent extends net.minecraftforge.eventbus.api.Event {}
