// Stand-in for Minecraft's ToastManager (the game is the host, not served here): keeps the toasts
// shown until the host takes them.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastManager {
    private final List<SystemToast> shown = new ArrayList<>();

    public synchronized void addToast(SystemToast toast) {
        // Toasts never expire here, unlike the game's, which drops them after a while.
        shown.add(toast);
    }

    /** The toasts shown since the last call. */
    public synchronized List<SystemToast> takeShown() {
        List<SystemToast> taken = List.copyOf(shown);
        shown.clear();
        return taken;
    }
}
