// Stand-in for the Minecraft client (the game is the host, not served here): the current screen,
// the font, the toasts, and a queue of work for the render thread.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    /** The GUI-scaled size of an 854x480 window at scale 2. */
    private static final int GUI_WIDTH = 427;
    private static final int GUI_HEIGHT = 240;

    public final Font font = new Font();
    public Screen screen;
    private final ToastManager toastManager = new ToastManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Queues the task for the render thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks on the calling thread, the render thread; returns how many ran. */
    public int runAllTasks() {
        int count = 0;
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
            count++;
        }
        return count;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        // The screen gets a fixed size here, while the game sizes it from the window and first
        // tells the old screen it is removed.
        if (screen != null) screen.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    public ToastManager getToastManager() {
        return toastManager;
    }
}
