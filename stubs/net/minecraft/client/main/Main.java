// Stand-in for the Minecraft client's main with the NeoForge loader (the game is the host, not
// served here). It does the host's part only: loads the @Mod class named on its command line, opens
// the mod's config screen from a plain "Mods" screen as the mod list's Config button does, then
// reads commands from standard input, one a line:
//   show              run the queued tasks, render once, print what was drawn and the new toasts
//   click LABEL [N]   press the N-th button (1 by default) whose label reads LABEL
//   type TEXT         set the search box's text
//   wait              run queued tasks until none has come for half a second, ten seconds at most
//   quit              (or the end of input)
package net.minecraft.client.main;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Screen screen = start(args[0]);
        System.out.println("Opened " + screen.getTitle().getString() + " from the mod list. Commands: show, click LABEL [N], type TEXT, wait, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.trim().split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "show" -> System.out.print(show());
                case "click" -> {
                    String[] parts = rest.split(" ");
                    String last = parts[parts.length - 1];
                    boolean counted = parts.length > 1 && last.matches("\\d+");
                    String label = counted ? rest.substring(0, rest.length() - last.length()).trim() : rest;
                    if (!click(label, counted ? Integer.parseInt(last) : 1)) System.out.println("no button " + rest);
                }
                case "type" -> type(rest);
                case "wait" -> waitForTasks();
                case "quit" -> {
                    return;
                }
                case "" -> { }
                default -> System.out.println("unknown command " + words[0]);
            }
        }
    }

    /** Loads the mod as the loader would and opens its config screen with a "Mods" screen as parent. */
    public static Screen start(String modClassName) throws ReflectiveOperationException {
        Class<?> modClass = Class.forName(modClassName);
        ModContainer container = new ModContainer(modClass.getAnnotation(Mod.class).value());
        Language.loadMod(container.getModId());
        // Only a public constructor taking exactly one ModContainer is looked up here, whereas
        // NeoForge also accepts mod constructors that take the mod's event bus or the Dist, in any
        // order.
        modClass.getConstructor(ModContainer.class).newInstance(container);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.getToastManager().takeShown();
        // The parent is a bare, empty Screen titled "Mods" rather than NeoForge's mod list screen,
        // so a config screen that returns to its parent lands on a screen that draws nothing.
        Screen modList = new Screen(Component.literal("Mods")) { };
        minecraft.setScreen(modList);
        // A mod that registers no config screen factory makes this throw NoSuchElementException,
        // whereas NeoForge's mod list only leaves that mod's Config button inactive.
        IConfigScreenFactory factory = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        minecraft.setScreen(factory.createScreen(container, modList));
        return minecraft.screen;
    }

    /** Runs the queued tasks, then renders and describes the current screen. */
    public static String show() {
        Minecraft.getInstance().runAllTasks();
        return render();
    }

    /** Renders the current screen once, as it stands, and describes what was drawn and the new toasts. */
    public static String render() {
        Minecraft minecraft = Minecraft.getInstance();
        StringBuilder out = new StringBuilder(minecraft.screen.getTitle().getString()).append('\n');
        for (GuiGraphics.Drawn drawn : draw().drawn) {
            if (drawn.widget() instanceof EditBox) {
                out.append("  search box: ").append(drawn.text());
            } else if (drawn.widget() != null) {
                out.append("  [").append(drawn.text()).append("] ").append(drawn.widget().active ? "active" : "inactive");
            } else {
                out.append("  ").append(drawn.text());
            }
            out.append('\n');
        }
        for (SystemToast toast : minecraft.getToastManager().takeShown()) {
            out.append("  toast: ").append(toast.getTitle().getString()).append(" | ").append(toast.getMessage().getString()).append('\n');
        }
        return out.toString();
    }

    private static GuiGraphics draw() {
        GuiGraphics graphics = new GuiGraphics();
        Minecraft.getInstance().screen.render(graphics, 0, 0, 0f);
        return graphics;
    }

    /** Clicks, where it is drawn now, the n-th button whose label reads the given text. */
    public static boolean click(String label, int n) {
        int seen = 0;
        for (GuiGraphics.Drawn drawn : draw().drawn) {
            AbstractWidget widget = drawn.widget();
            if (widget instanceof Button && drawn.text().equals(label) && ++seen == n) {
                widget.mouseClicked(widget.getX() + 1, widget.getY() + 1, 0);
                return true;
            }
        }
        return false;
    }

    public static void type(String text) {
        for (AbstractWidget widget : Minecraft.getInstance().screen.children()) {
            if (widget instanceof EditBox box) box.setValue(text);
        }
    }

    /** Runs queued tasks until none has come for half a second, ten seconds at most. */
    public static void waitForTasks() throws InterruptedException {
        Minecraft minecraft = Minecraft.getInstance();
        long start = System.currentTimeMillis();
        long lastTask = start;
        while (System.currentTimeMillis() - lastTask < 500 && System.currentTimeMillis() - start < 10_000) {
            if (minecraft.runAllTasks() > 0) {
                lastTask = System.currentTimeMillis();
            } else {
                Thread.sleep(10);
            }
        }
    }
}
