// Stand-in for Minecraft 1.20.1's GameType: the one game mode in use.
package net.minecraft.world.level;

/**
 * Only SURVIVAL exists here; Minecraft also defines CREATIVE, ADVENTURE and SPECTATOR.
 */
public enum GameType {
    SURVIVAL
}
