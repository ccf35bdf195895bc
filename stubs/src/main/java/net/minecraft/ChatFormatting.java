// Stand-in for Minecraft 1.20.1's ChatFormatting: the one colour in use.
package net.minecraft;

public enum ChatFormatting {
    YELLOW
}
