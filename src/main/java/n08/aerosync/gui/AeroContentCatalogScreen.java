/*
 * Shows a catalog screen that either searches Modrinth for projects of one category or lists the
 * installed files of that category, with search, sort and paging controls. Each control that
 * changes what should be shown resets the page where needed and calls refreshContent. That method
 * clears the list, runs the lookup in ModrinthCatalogClient off the render thread, and hands the
 * result back to the client thread through minecraft.execute before touching any widget. Late
 * results are dropped by comparing the request number captured at the start with latestRequest.
 * The row classes share the screen's font and list width, and installed rows call refreshContent
 * after changing a file.
 */
package n08.aerosync.gui;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import n01.aerosync.AeroSyncMod;
import n01.aerosync.modrinth.ModrinthCatalogClient;
import n01.aerosync.util.AeroToastUtils;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class AeroContentCatalogScreen extends Screen {

    private final Screen parent;
    /**
     * Passed to the client unchanged; the category buttons in init only ever set "mod",
     * "resourcepack" or "shader".
     */
    private String selectedCategory = "mod"; // mod, resourcepack, shader
    private boolean isInstalledTab = false;
    /**
     * Sent to the search call and also appended to "aerosync.sort." to build the label's
     * translation key.
     */
    private String currentSort = "downloads"; // downloads, relevance, updated, newest
    /**
     * Zero-based page index with 20 results per page, so page 2 starts at offset 40.
     */
    private int currentPage = 0;
    /**
     * On the browse tab this is the match count reported by the search; on the installed tab it is
     * the number of rows left after filtering. It drives the next button and the page counter.
     */
    private int totalHits = 0;
    /**
     * Set by refreshContent and cleared only when the result of the current request is applied;
     * render shows the loading text while it is true.
     */
    private boolean isLoading = false;
    // Numbers each refresh; a result reaches the list only if no later refresh has started.
    private int latestRequest = 0;

    private EditBox searchField;
    private Button sortButton;
    private Button prevButton;
    private Button nextButton;
    private Button categoryModsBtn;
    private Button categoryPacksBtn;
    private Button categoryShadersBtn;
    private Button browseTabBtn;
    private Button installedTabBtn;

    private CatalogListWidget listWidget;

    public AeroContentCatalogScreen(Screen parent) {
        super(Component.translatable("aerosync.title.modrinth_catalog"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Widgets are placed relative to the horizontal center so the layout stays grouped on any
        // screen width.
        int centerX = this.width / 2;
        int topY = 22;

        // Category selection Buttons (Mods, Packs, Shaders)
        this.categoryModsBtn = Button.builder(Component.translatable("aerosync.tab.mods"), b -> selectCategory("mod"))
                .bounds(centerX - 155, topY, 100, 18).build();
        this.categoryPacksBtn = Button.builder(Component.translatable("aerosync.tab.resourcepacks"), b -> selectCategory("resourcepack"))
                .bounds(centerX - 50, topY, 100, 18).build();
        this.categoryShadersBtn = Button.builder(Component.translatable("aerosync.tab.shaders"), b -> selectCategory("shader"))
                .bounds(centerX + 55, topY, 100, 18).build();

        this.addRenderableWidget(this.categoryModsBtn);
        this.addRenderableWidget(this.categoryPacksBtn);
        this.addRenderableWidget(this.categoryShadersBtn);

        // Secondary Mode Tabs (Browse Modrinth vs Installed Local)
        int modeY = topY + 22;
        this.browseTabBtn = Button.builder(Component.translatable("aerosync.tab.browse"), b -> selectTab(false))
                .bounds(centerX - 155, modeY, 110, 18).build();
        this.installedTabBtn = Button.builder(Component.translatable("aerosync.tab.installed"), b -> selectTab(true))
                .bounds(centerX - 40, modeY, 110, 18).build();

        this.addRenderableWidget(this.browseTabBtn);
        this.addRenderableWidget(this.installedTabBtn);

        // Search Box
        this.searchField = new EditBox(this.font, centerX + 75, modeY, 95, 18, Component.translatable("aerosync.button.search"));
        this.searchField.setMaxLength(128);
        this.searchField.setHint(Component.literal("Поиск..."));
        // The responder fires on every text change, so each keystroke returns to the first page
        // and starts a new request; only the newest request's result reaches the list.
        this.searchField.setResponder(text -> {
            this.currentPage = 0;
            refreshContent();
        });
        this.addRenderableWidget(this.searchField);

        // Sorting Button
        this.sortButton = Button.builder(getSortButtonText(), b -> cycleSort())
                .bounds(centerX + 173, modeY, 80, 18).build();
        this.addRenderableWidget(this.sortButton);

        // List Container
        int listTop = modeY + 24;
        // The list runs from just below the search row to 32 pixels above the bottom, leaving room
        // for the footer buttons at height - 26.
        int listBottom = this.height - 32;
        int listHeight = listBottom - listTop;
        // Rows are 36 pixels high, which fits the three text lines a project row draws at offsets
        // 2, 14 and 24.
        this.listWidget = new CatalogListWidget(this.minecraft, this.width, listHeight, listTop, 36);
        this.addRenderableWidget(this.listWidget);

        // Footer Buttons (Previous/Next Page)
        int bottomY = this.height - 26;
        this.prevButton = Button.builder(Component.literal("<"), b -> changePage(-1))
                .bounds(centerX - 150, bottomY, 30, 20).build();
        this.nextButton = Button.builder(Component.literal(">"), b -> changePage(1))
                .bounds(centerX - 70, bottomY, 30, 20).build();

        this.addRenderableWidget(this.prevButton);
        this.addRenderableWidget(this.nextButton);

        // Back Button
        this.addRenderableWidget(Button.builder(Component.translatable("aerosync.button.back"), b -> {
            // Returns to the screen that opened this one.
            if (this.minecraft != null) this.minecraft.setScreen(parent);
        }).bounds(centerX + 50, bottomY, 100, 20).build());

        // Active State Updates
        updateCategoryAndTabButtons();

        // Initial load
        refreshContent();
    }

    /**
     * Resets to the first page because the old page index may lie beyond the new category's
     * results.
     */
    private void selectCategory(String category) {
        this.selectedCategory = category;
        this.currentPage = 0;
        updateCategoryAndTabButtons();
        refreshContent();
    }

    private void selectTab(boolean installed) {
        this.isInstalledTab = installed;
        this.currentPage = 0;
        updateCategoryAndTabButtons();
        refreshContent();
    }

    /**
     * Steps downloads, relevance, updated, newest and back to downloads; any unrecognised value
     * also falls through to downloads.
     */
    private void cycleSort() {
        String next;
        switch (currentSort) {
            case "downloads" -> next = "relevance";
            case "relevance" -> next = "updated";
            case "updated" -> next = "newest";
            default -> next = "downloads";
        }
        this.currentSort = next;
        // The button keeps its old label until it is given a new one here.
        this.sortButton.setMessage(getSortButtonText());
        this.currentPage = 0;
        refreshContent();
    }

    private Component getSortButtonText() {
        String key = "aerosync.sort." + currentSort;
        // The sort name is translated to a plain string first and then inserted as the argument of
        // the "aerosync.button.sort" pattern.
        return Component.translatable("aerosync.button.sort", Component.translatable(key).getString());
    }

    /**
     * The button for the current choice is made inactive so it reads as selected and cannot be
     * pressed again. The null checks cover any call made before init has built the widgets.
     */
    private void updateCategoryAndTabButtons() {
        if (categoryModsBtn != null) categoryModsBtn.active = !"mod".equalsIgnoreCase(selectedCategory);
        if (categoryPacksBtn != null) categoryPacksBtn.active = !"resourcepack".equalsIgnoreCase(selectedCategory);
        if (categoryShadersBtn != null) categoryShadersBtn.active = !"shader".equalsIgnoreCase(selectedCategory);

        if (browseTabBtn != null) browseTabBtn.active = isInstalledTab;
        if (installedTabBtn != null) installedTabBtn.active = !isInstalledTab;

        // Sorting is disabled on the installed tab because the local listing takes no sort key.
        if (sortButton != null) sortButton.active = !isInstalledTab;
        if (searchField != null) searchField.active = true;
    }

    /**
     * Moves only when the target page is not negative and its first item index is below totalHits.
     * With 45 hits, page 2 is the last: going forward gives 3 * 20 = 60, which is not below 45, so
     * nothing happens.
     */
    private void changePage(int direction) {
        int nextPage = currentPage + direction;
        if (nextPage >= 0 && nextPage * 20 < totalHits) {
            this.currentPage = nextPage;
            refreshContent();
        }
    }

    /**
     * Reloads data either from Modrinth API or from local directories.
     */
    private void refreshContent() {
        // Nothing can be filled before init has created the list.
        if (this.listWidget == null) return;
        // Old rows are removed at once so they are not shown while the new lookup runs.
        this.listWidget.clear();
        this.isLoading = true;
        // Each callback compares this number with latestRequest on the client thread and discards
        // its result if a later refresh has started meanwhile.
        int request = ++latestRequest;

        // The query is read once here so the background work uses the text as it was when the
        // request began.
        String query = searchField != null ? searchField.getValue().trim() : "";
        // "." resolves against the process working directory, which serves as the game directory.
        Path gameDir = Path.of(".");

        if (isInstalledTab) {
            CompletableFuture.supplyAsync(() -> ModrinthCatalogClient.getInstalled(selectedCategory, gameDir))
                    .thenAcceptAsync(items -> {
                        if (this.minecraft != null) {
                            // Widgets and screen fields are changed only inside execute, on the
                            // client thread.
                            this.minecraft.execute(() -> {
                                if (request != latestRequest) return;
                                this.listWidget.clear();
                                for (ModrinthCatalogClient.LocalItem item : items) {
                                    // Filter search string
                                    if (!query.isBlank() && !item.filename().toLowerCase().contains(query.toLowerCase())) {
                                        continue;
                                    }
                                    this.listWidget.addLocalEntry(item);
                                }
                                // Pagination is unsupported for local items currently
                                isLoading = false;
                                // The total is just the filtered row count; the paging buttons
                                // stay disabled on this tab regardless.
                                totalHits = this.listWidget.children().size();
                                updatePaginationButtons();
                            });
                        }
                    });
        } else {
            // For example, page 3 asks for 20 results starting at offset 60.
            int offset = currentPage * 20;
            CompletableFuture.supplyAsync(() -> {
                try {
                    return ModrinthCatalogClient.search(query, selectedCategory, currentSort, offset, 20);
                } catch (Exception e) {
                    AeroSyncMod.LOGGER.error("Failed querying Modrinth API: {}", e.getMessage(), e);
                    // Any failure is logged and replaced by an empty result with zero hits, so the
                    // callback still runs and the screen shows the empty state with paging
                    // disabled.
                    return new ModrinthCatalogClient.SearchResult(List.of(), 0);
                }
            }).thenAcceptAsync(result -> {
                if (this.minecraft != null) {
                    this.minecraft.execute(() -> {
                        if (request != latestRequest) return;
                        this.listWidget.clear();
                        // The server's total counts every match, not only the rows on this page.
                        this.totalHits = result.totalHits();
                        for (ModrinthCatalogClient.ProjectItem proj : result.items()) {
                            this.listWidget.addProjectEntry(proj);
                        }
                        isLoading = false;
                        updatePaginationButtons();
                    });
                }
            });
        }
    }

    private void updatePaginationButtons() {
        // Paging is only active on the browse tab. With page 0 and 20 hits, (0 + 1) * 20 < 20 is
        // false, so next stays disabled.
        if (prevButton != null) prevButton.active = !isInstalledTab && currentPage > 0;
        if (nextButton != null) nextButton.active = !isInstalledTab && (currentPage + 1) * 20 < totalHits;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // The superclass draws the background and widgets first, so the text drawn below appears
        // on top of them.
        super.render(graphics, mouseX, mouseY, delta);

        // Header Title
        int centerX = this.width / 2;
        drawCenteredText(graphics, this.title, centerX, 6, 0xFFFFFF);

        // Loading indicator / Empty status
        if (isLoading) {
            // The status text sits at the vertical center, over the list area.
            drawCenteredText(graphics, Component.translatable("aerosync.status.loading"), centerX, this.height / 2, 0xFFFF55);
        } else if (listWidget != null && listWidget.children().isEmpty()) {
            drawCenteredText(graphics, Component.translatable("aerosync.status.empty"), centerX, this.height / 2, 0xAAAAAA);
        }

        // Pagination status
        if (!isInstalledTab && totalHits > 0) {
            // Rounds up: 45 hits give 45 / 20.0 = 2.25, so 3 pages, shown as "1 / 3" on the first
            // page.
            int totalPages = (int) Math.ceil(totalHits / 20.0);
            String pageStr = (currentPage + 1) + " / " + totalPages;
            // Placed between the < and > buttons of the footer.
            drawCenteredText(graphics, Component.literal(pageStr), centerX - 110, this.height - 21, 0xDDDDDD);
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Replaces the default background with a translucent dark fill over the whole screen.
        graphics.fill(0, 0, this.width, this.height, 0xC0101010);
    }

    /**
     * Subtracts half the text width from the center point and draws with a drop shadow.
     */
    private void drawCenteredText(GuiGraphics graphics, Component text, int centerX, int y, int color) {
        int textWidth = this.font.width(text);
        graphics.drawString(this.font, text, centerX - textWidth / 2, y, color, true);
    }

    // --- Selection list container ---
    private class CatalogListWidget extends ContainerObjectSelectionList<CatalogEntry> {
        public CatalogListWidget(Minecraft client, int width, int height, int y, int itemHeight) {
            super(client, width, height, y, itemHeight);
        }

        public void clear() {
            this.clearEntries();
        }

        public void addProjectEntry(ModrinthCatalogClient.ProjectItem item) {
            this.addEntry(new ProjectEntry(item));
        }

        public void addLocalEntry(ModrinthCatalogClient.LocalItem item) {
            this.addEntry(new LocalEntry(item));
        }

        @Override
        public int getRowWidth() {
            // Capped at 380 pixels, but shrinks to leave 10 pixels on each side on narrow screens;
            // rows use this width to right-align their buttons.
            return Math.min(380, this.width - 20);
        }
    }

    // --- Selection list entries ---
    private abstract class CatalogEntry extends ContainerObjectSelectionList.Entry<CatalogEntry> {
    }

    /**
     * One search result row, with a download button that runs the download in the background and
     * reports the outcome with a toast.
     */
    private class ProjectEntry extends CatalogEntry {
        private final ModrinthCatalogClient.ProjectItem project;
        private final Button downloadBtn;
        /**
         * Blocks a second download from this row while one is running; the button is also disabled
         * for that time.
         */
        private boolean downloading = false;

        public ProjectEntry(ModrinthCatalogClient.ProjectItem item) {
            this.project = item;
            this.downloadBtn = Button.builder(Component.translatable("aerosync.button.download"), b -> triggerDownload())
                    .bounds(0, 0, 75, 18).build();
        }

        private void triggerDownload() {
            if (downloading) return;
            this.downloading = true;
            this.downloadBtn.active = false;
            this.downloadBtn.setMessage(Component.translatable("aerosync.button.downloading"));

            Path gameDir = Path.of(".");
            CompletableFuture.supplyAsync(() -> {
                try {
                    // Any exception counts as a failed download.
                    return ModrinthCatalogClient.downloadProject(project.id(), project.projectType(), gameDir);
                } catch (Exception e) {
                    return false;
                }
            }).thenAcceptAsync(success -> {
                // The global client instance is used to move the outcome back onto the client
                // thread before the button is changed.
                var client = Minecraft.getInstance();
                if (client != null) {
                    client.execute(() -> {
                        downloading = false;
                        if (success) {
                            // On success the button stays inactive and shows the installed label,
                            // so this row cannot download the project again.
                            downloadBtn.setMessage(Component.translatable("aerosync.button.installed"));
                            AeroToastUtils.showToast(
                                "aerosync.toast.download_success",
                                "aerosync.toast.technical_detail",
                                project.title()
                            );
                        } else {
                            // On failure the button is enabled again so the user can retry.
                            downloadBtn.active = true;
                            downloadBtn.setMessage(Component.translatable("aerosync.button.download"));
                            AeroToastUtils.showErrorToast(
                                "aerosync.toast.download_failed",
                                "aerosync.toast.technical_detail",
                                project.title()
                            );
                        }
                    });
                }
            });
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            // The button is the row's only child, so clicks, focus and narration reach it.
            return List.of(downloadBtn);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return List.of(downloadBtn);
        }

        @Override
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                           int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Draw Title
            Component title = Component.literal(project.title()).withStyle(ChatFormatting.BOLD);
            graphics.drawString(AeroContentCatalogScreen.this.font, title, left + 4, top + 2, 0xFFFFFFFF, true);

            // Draw Description
            String desc = project.description();
            // Longer descriptions are cut to 57 characters plus "...", 60 in all; a 100-character
            // description shows its first 57 characters.
            if (desc.length() > 60) {
                desc = desc.substring(0, 57) + "...";
            }
            graphics.drawString(AeroContentCatalogScreen.this.font, Component.literal(desc), left + 4, top + 14, 0xFFAAAAAA, false);

            // Author and stats
            String stats = "by " + project.author() + " | 📥 " + project.downloads();
            graphics.drawString(AeroContentCatalogScreen.this.font, Component.literal(stats), left + 4, top + 24, 0xFF777777, false);

            // Download Button layout position
            downloadBtn.setX(left + listWidget.getRowWidth() - 80);
            downloadBtn.setY(top + 8);
            downloadBtn.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * One installed-file row, with buttons to enable or disable the file and to delete it.
     */
    private class LocalEntry extends CatalogEntry {
        private final ModrinthCatalogClient.LocalItem item;
        private final Button toggleBtn;
        private final Button deleteBtn;

        public LocalEntry(ModrinthCatalogClient.LocalItem item) {
            this.item = item;
            // The label is chosen once from the item's state; after a toggle, refreshContent
            // rebuilds the rows, which brings the label up to date.
            Component toggleText = item.enabled() ? Component.translatable("aerosync.button.disable") : Component.translatable("aerosync.button.enable");
            this.toggleBtn = Button.builder(toggleText, b -> toggleItem()).bounds(0, 0, 65, 18).build();
            this.deleteBtn = Button.builder(Component.translatable("aerosync.button.delete"), b -> deleteItem()).bounds(0, 0, 55, 18).build();
        }

        /**
         * The file change runs at once on the thread handling the click. On success the list is
         * reloaded; on an IOException the list is left as is and the error message is shown in a
         * toast.
         */
        private void toggleItem() {
            try {
                ModrinthCatalogClient.toggleLocalItem(item);
                refreshContent();
            } catch (IOException e) {
                AeroToastUtils.showErrorToast(
                    "aerosync.toast.p2p_error",
                    "aerosync.toast.technical_detail",
                    e.getMessage()
                );
            }
        }

        /**
         * Works like toggleItem: a successful delete reloads the list so the row disappears, and a
         * failure shows the error message in a toast.
         */
        private void deleteItem() {
            try {
                ModrinthCatalogClient.deleteLocalItem(item);
                refreshContent();
            } catch (IOException e) {
                AeroToastUtils.showErrorToast(
                    "aerosync.toast.p2p_error",
                    "aerosync.toast.technical_detail",
                    e.getMessage()
                );
            }
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of(toggleBtn, deleteBtn);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return List.of(toggleBtn, deleteBtn);
        }

        @Override
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height,
                           int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Name
            int color = item.enabled() ? 0xFF55FF55 : 0xFFFF5555;
            graphics.drawString(AeroContentCatalogScreen.this.font, Component.literal(item.filename()), left + 4, top + 4, color, true);

            // Extra label
            String status = item.enabled() ? "[Активен]" : "[Отключён]";
            graphics.drawString(AeroContentCatalogScreen.this.font, Component.literal(status), left + 4, top + 18, 0xFF888888, false);

            // Buttons
            toggleBtn.setX(left + listWidget.getRowWidth() - 128);
            toggleBtn.setY(top + 8);
            toggleBtn.render(graphics, mouseX, mouseY, partialTick);

            deleteBtn.setX(left + listWidget.getRowWidth() - 58);
            deleteBtn.setY(top + 8);
            deleteBtn.render(graphics, mouseX, mouseY, partialTick);
        }
    }
}
