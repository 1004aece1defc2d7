// Stand-in for Minecraft's CommandBuildContext, handed to Fabric's command registration callbacks;
// the project reads nothing from it.
package net.minecraft.commands;

public interface CommandBuildContext {
}
