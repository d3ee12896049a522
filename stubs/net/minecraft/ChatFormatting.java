// Stand-in for Minecraft's ChatFormatting (the game is the host, not served here): the styles this project uses.
package net.minecraft;

/**
 * Only two formatting codes exist here, while the game's enum holds every colour and style.
 */
public enum ChatFormatting {
    BOLD,
    RED
}
