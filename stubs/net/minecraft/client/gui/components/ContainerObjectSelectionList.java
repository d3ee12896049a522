// Stand-in for Minecraft's ContainerObjectSelectionList (the game is the host, not served here): a
// list of rows, each drawn one under the other; no scrolling or clipping.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

/**
 * Clicks are not passed on to the rows or their children here, as the game's list does.
 */
public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>> extends AbstractWidget {
    private final List<E> entries = new ArrayList<>();
    private final int itemHeight;

    public ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.literal(""));
        this.itemHeight = itemHeight;
    }

    public int getRowWidth() {
        return 220;
    }

    public List<E> children() {
        return entries;
    }

    protected void clearEntries() {
        entries.clear();
    }

    protected int addEntry(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int left = getX() + width / 2 - getRowWidth() / 2 + 2;
        for (int i = 0; i < entries.size(); i++) {
            int top = getY() + 4 + i * itemHeight;
            // Hovered is always false here, whereas the game passes whether the mouse is over that
            // row.
            entries.get(i).render(graphics, i, top, left, getRowWidth(), itemHeight - 4, mouseX, mouseY, false, partialTick);
        }
    }

    public abstract static class Entry<E extends Entry<E>> {
        private int x;
        private int y;

        public abstract List<? extends NarratableEntry> narratables();

        public abstract List<? extends GuiEventListener> children();

        /** Draws the row at its place; by default it hands on to renderContent. */
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            this.x = left;
            this.y = top;
            renderContent(graphics, mouseX, mouseY, hovered, partialTick);
        }

        public void renderContent(GuiGraphics graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }
    }
}
