// Stand-in for Minecraft's chat Component (the game is the host, not served here): literal and
// translatable text, translated when read.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

import java.util.ArrayList;
import java.util.List;

public final class Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<ChatFormatting> styles = new ArrayList<>();

    private Component(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(text, null, new Object[0]);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(null, key, args);
    }

    public Component withStyle(ChatFormatting style) {
        styles.add(style);
        return this;
    }

    public List<ChatFormatting> getStyles() {
        return styles;
    }

    public String getString() {
        // Translation uses String.format, which reads any format specifier, while Minecraft's
        // translatable text fills only %s and %1$s-style slots.
        return key == null ? literal : String.format(Language.getOrDefault(key), args);
    }
}
