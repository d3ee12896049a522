// Stand-in for Minecraft's SystemToast (the game is the host, not served here): a title and a message.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast {
    private final Component title;
    private final Component message;

    /**
     * The id is dropped here, while the game's toast keeps it.
     */
    public SystemToast(SystemToastId id, Component title, Component message) {
        this.title = title;
        this.message = message;
    }

    public Component getTitle() {
        return title;
    }

    public Component getMessage() {
        return message;
    }

    public static class SystemToastId {
        public static final SystemToastId PERIODIC_NOTIFICATION = new SystemToastId();
    }
}
