// Stand-in for Minecraft's GuiEventListener (the game is the host, not served here): a mouse click.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }
}
