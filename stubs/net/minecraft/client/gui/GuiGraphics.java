// Stand-in for Minecraft's GuiGraphics (the game is the host, not served here): renders nothing,
// records the strings and widgets drawn, in order.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphics {
    /** One drawn thing: a string with its colour, or a widget. */
    public record Drawn(String text, int color, AbstractWidget widget) {
    }

    public final List<Drawn> drawn = new ArrayList<>();

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        drawn.add(new Drawn(text.getString(), color, null));
        return x + font.width(text);
    }

    /**
     * Draws and records nothing here, while the game fills the rectangle with the colour.
     */
    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void drawWidget(AbstractWidget widget, Component text) {
        drawn.add(new Drawn(text.getString(), 0, widget));
    }
}
