// Stand-in for Minecraft's NarratableEntry (the game is the host, not served here): no narration here.
package net.minecraft.client.gui.narration;

/**
 * Empty here, while the game's interface asks for a narration priority and output.
 */
public interface NarratableEntry {
}
