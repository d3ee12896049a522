// Stand-in for Minecraft's Font (the game is the host, not served here): every glyph is 6 pixels wide.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public int width(Component text) {
        // Styles are ignored here, while the game measures each glyph and widens bold ones.
        return text.getString().length() * 6;
    }
}
