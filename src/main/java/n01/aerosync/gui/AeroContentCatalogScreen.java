/*
 * Shows a Minecraft screen that browses Modrinth projects by category or manages installed local
 * files, with search, sorting and pages of 20 items. Each control updates the state fields, resets
 * the page where needed and calls refreshContent. refreshContent clears the list, runs the catalog
 * query off the client thread and posts the results back through Minecraft.execute, where a
 * request counter lets only the newest query fill the list. Row classes draw each project or file
 * with its own buttons, which download, toggle or delete through ModrinthCatalogClient and then
 * either show a toast or reload the list.
 */
package n01.aerosync.gui;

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
     * Category key passed to ModrinthCatalogClient. It is only ever set to "mod", "resourcepack"
     * or "shader" by the three category buttons, and it decides which of those buttons is
     * disabled.
     */
    private String selectedCategory = "mod";
    /**
     * When true, the list shows local files instead of search results, and both sorting and paging
     * are switched off.
     */
    private boolean isInstalledTab = false;
    /**
     * Sort key sent to the search and also used to build the "aerosync.sort." translation key for
     * the button label.
     */
    private String currentSort = "downloads";
    /**
     * Zero-based page index; the search offset is currentPage * 20, so page 2 starts at item 40.
     */
    private int currentPage = 0;
    /**
     * On the browse tab this is the total the search reported; on the installed tab it is the
     * number of rows left after filtering.
     */
    private int totalHits = 0;
    private boolean isLoading = false;
    // Numbers each refresh; a result reaches the list only if no later refresh has started.
    private int latestRequest = 0;

    private EditBox searchField;
    
    private Button sortButton;
    private Button prevButton;
    private Button nextButton;
    private Button categoryModBtn;
    private Button categoryPackBtn;
    private Button categoryShaderBtn;
    private Button tabBrowseBtn;
    private Button tabInstalledBtn;
    
    private CatalogListWidget listWidget;

    /**
     * The parent screen is restored by the back button.
     */
    public AeroContentCatalogScreen(Screen parent) {
        super(Component.translatable("aerosync.title.modrinth_catalog"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;
        // The layout runs top to bottom: category row at y 22, mode and search row at y 44, the
        // list from y 68, and the pager bar near the bottom.
        int topY = 22;

        // 1. Category tabs
        categoryModBtn = Button.builder(Component.translatable("aerosync.tab.mods"), b -> selectCategory("mod"))
            .bounds(centerX - 155, topY, 100, 18).build();
        categoryPackBtn = Button.builder(Component.translatable("aerosync.tab.resourcepacks"), b -> selectCategory("resourcepack"))
            .bounds(centerX - 50, topY, 100, 18).build();
        categoryShaderBtn = Button.builder(Component.translatable("aerosync.tab.shaders"), b -> selectCategory("shader"))
            .bounds(centerX + 55, topY, 100, 18).build();
            
        this.addRenderableWidget(categoryModBtn);
        this.addRenderableWidget(categoryPackBtn);
        this.addRenderableWidget(categoryShaderBtn);

        // 2. Toggles and Searching
        int modeY = topY + 22;
        tabBrowseBtn = Button.builder(Component.translatable("aerosync.tab.browse"), b -> selectTab(false))
            .bounds(centerX - 155, modeY, 110, 18).build();
        tabInstalledBtn = Button.builder(Component.translatable("aerosync.tab.installed"), b -> selectTab(true))
            .bounds(centerX - 40, modeY, 110, 18).build();
            
        this.addRenderableWidget(tabBrowseBtn);
        this.addRenderableWidget(tabInstalledBtn);

        // Search bar
        this.searchField = new EditBox(this.font, centerX + 75, modeY, 95, 18, Component.translatable("aerosync.button.search"));
        this.searchField.setMaxLength(128);
        this.searchField.setHint(Component.literal("Поиск..."));
        // Every edit returns to the first page and starts a new query. The request counter
        // discards answers to earlier keystrokes that arrive late.
        this.searchField.setResponder(text -> {
            this.currentPage = 0;
            refreshContent();
        });
        this.addRenderableWidget(this.searchField);

        // Sort panel
        this.sortButton = Button.builder(getSortButtonText(), b -> cycleSort())
            .bounds(centerX + 173, modeY, 80, 18).build();
        this.addRenderableWidget(this.sortButton);

        // 3. Scrollable List Widget
        int listTop = modeY + 24;
        int listBottom = this.height - 32;
        int listHeight = listBottom - listTop;
        
        // A row height of 36 fits the three text lines that ProjectEntry draws at offsets 2, 14
        // and 24.
        this.listWidget = new CatalogListWidget(this.minecraft, width, listHeight, listTop, 36);
        this.addRenderableWidget(this.listWidget);

        // 4. Paginator & Exit Buttons
        int bottomY = this.height - 26;
        this.prevButton = Button.builder(Component.literal("<"), b -> changePage(-1))
            .bounds(centerX - 150, bottomY, 30, 20).build();
        this.nextButton = Button.builder(Component.literal(">"), b -> changePage(1))
            .bounds(centerX - 70, bottomY, 30, 20).build();
            
        this.addRenderableWidget(prevButton);
        this.addRenderableWidget(nextButton);

        this.addRenderableWidget(Button.builder(Component.translatable("aerosync.button.back"), b -> {
            if (minecraft != null) minecraft.setScreen(parent);
        }).bounds(centerX + 50, bottomY, 100, 20).build());

        // Button states are set before the first query. The state fields outlive a rebuild of the
        // widgets, so a re-run of init restores the current category, tab and sort.
        updateCategoryAndTabButtons();
        refreshContent();
    }

    private void selectCategory(String cat) {
        this.selectedCategory = cat;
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

    private void cycleSort() {
        // Cycles downloads → relevance → updated → newest and back to downloads; any unrecognised
        // value also falls back to downloads.
        String nextSort = switch (currentSort) {
            case "downloads" -> "relevance";
            case "relevance" -> "updated";
            case "updated" -> "newest";
            default -> "downloads";
        };
        this.currentSort = nextSort;
        this.sortButton.setMessage(getSortButtonText());
        this.currentPage = 0;
        refreshContent();
    }

    private Component getSortButtonText() {
        String sub = "aerosync.sort." + currentSort;
        // The sort name is resolved to a plain string first and then inserted as the argument of
        // the "aerosync.button.sort" template.
        return Component.translatable("aerosync.button.sort", Component.translatable(sub).getString());
    }

    private void updateCategoryAndTabButtons() {
        // The button for the selected category is disabled to mark it as current. The null checks
        // cover calls made before init has built the buttons.
        if (categoryModBtn != null) categoryModBtn.active = !"mod".equalsIgnoreCase(selectedCategory);
        if (categoryPackBtn != null) categoryPackBtn.active = !"resourcepack".equalsIgnoreCase(selectedCategory);
        if (categoryShaderBtn != null) categoryShaderBtn.active = !"shader".equalsIgnoreCase(selectedCategory);
        
        if (tabBrowseBtn != null) tabBrowseBtn.active = this.isInstalledTab;
        if (tabInstalledBtn != null) tabInstalledBtn.active = !this.isInstalledTab;
        
        // Sorting is disabled on the installed tab because that list is filled from local files
        // without any sort key.
        if (sortButton != null) sortButton.active = !this.isInstalledTab;
        if (searchField != null) searchField.active = true;
    }

    private void changePage(int dir) {
        // With totalHits 45, pages 0 to 2 exist; from page 2, next = 3 gives 60 < 45, which is
        // false, so nothing happens. Negative pages are rejected by the first check.
        int next = currentPage + dir;
        if (next >= 0) {
            if (next * 20 < totalHits) {
                this.currentPage = next;
                refreshContent();
            }
        }
    }

    private void refreshContent() {
        // Nothing can be shown until init has created the list.
        if (listWidget == null) return;
        // The list is cleared right away so old rows disappear while the loading text shows; it is
        // cleared again when results arrive.
        listWidget.clear();
        this.isLoading = true;
        // Each refresh takes a new number, and the callbacks below compare it with latestRequest
        // before touching the list.
        int request = ++latestRequest;

        // The query is captured now, so later typing does not change this request's filter.
        String query = searchField != null ? searchField.getValue().trim() : "";
        // Relative path, resolved against the process working directory.
        Path gameDir = Path.of(".");

        if (isInstalledTab) {
            CompletableFuture.supplyAsync(() -> ModrinthCatalogClient.getInstalled(selectedCategory, gameDir))
                .thenAcceptAsync(local -> {
                    if (minecraft != null) {
                        // The list and fields are changed only inside Minecraft.execute, which
                        // moves the work from the pool thread onto the client thread.
                        minecraft.execute(() -> {
                            // A newer refresh has started, so this result is dropped and that
                            // refresh will fill the list.
                            if (request != latestRequest) return;
                            listWidget.clear();
                            for (ModrinthCatalogClient.LocalItem item : local) {
                                // Case-insensitive substring match on the file name; a blank query
                                // keeps every file.
                                if (!query.isBlank() && !item.filename().toLowerCase().contains(query.toLowerCase())) {
                                    continue;
                                }
                                listWidget.addLocalEntry(item);
                            }
                            this.isLoading = false;
                            // On the installed tab, totalHits is only the row count, and paging
                            // stays disabled.
                            this.totalHits = listWidget.children().size();
                            updatePaginationButtons();
                        });
                    }
                });
        } else {
            // For example, page 3 asks for 20 items starting at offset 60.
            int offset = currentPage * 20;
            CompletableFuture.supplyAsync(() -> {
                try {
                    return ModrinthCatalogClient.search(query, selectedCategory, currentSort, offset, 20);
                } catch (Exception e) {
                    AeroSyncMod.LOGGER.error("Failed querying Modrinth API: {}", e.getMessage(), e);
                    return new ModrinthCatalogClient.SearchResult(List.of(), 0);
                }
            }).thenAcceptAsync(res -> {
                if (minecraft != null) {
                    minecraft.execute(() -> {
                        if (request != latestRequest) return;
                        listWidget.clear();
                        this.totalHits = res.totalHits();
                        for (ModrinthCatalogClient.ProjectItem item : res.items()) {
                            listWidget.addProjectEntry(item);
                        }
                        this.isLoading = false;
                        updatePaginationButtons();
                    });
                }
            });
        }
    }

    private void updatePaginationButtons() {
        // Both pager buttons stay off on the installed tab. On page 0 with 45 hits, prev is off
        // and next is on because 20 < 45.
        if (prevButton != null) prevButton.active = !isInstalledTab && currentPage > 0;
        if (nextButton != null) nextButton.active = !isInstalledTab && (currentPage + 1) * 20 < totalHits;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        
        int centerX = this.width / 2;
        drawCenteredText(graphics, this.title, centerX, 6, 0xFFFFFF);

        // Loading takes priority over the empty message, so the empty text appears only after a
        // result has been applied.
        if (isLoading) {
            drawCenteredText(graphics, Component.translatable("aerosync.status.loading"), centerX, this.height / 2, 0xFFFF55);
        } else if (listWidget != null && listWidget.children().isEmpty()) {
            drawCenteredText(graphics, Component.translatable("aerosync.status.empty"), centerX, this.height / 2, 0xAAAAAA);
        }

        if (!isInstalledTab && totalHits > 0) {
            // Rounds up so a partial last page counts; 45 hits gives ceil(2.25) = 3 and shows "1 /
            // 3" on the first page.
            int totalPages = (int) Math.ceil(totalHits / 20.0);
            String pageStr = (currentPage + 1) + " / " + totalPages;
            drawCenteredText(graphics, Component.literal(pageStr), centerX - 110, this.height - 21, 0xDDDDDD);
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Replaces the default background with a single ARGB fill over the whole screen.
        graphics.fill(0, 0, this.width, this.height, 0xC0101010);
    }

    private void drawCenteredText(GuiGraphics graphics, Component text, int centerX, int y, int color) {
        int w = this.font.width(text);
        // Subtracts half the text width from the centre x to centre the text horizontally.
        graphics.drawString(this.font, text, centerX - w / 2, y, color, true);
    }

    // ------------- Внутренние Классы списка визуального отображения -------------

    private class CatalogListWidget extends ContainerObjectSelectionList<CatalogEntry> {
        public CatalogListWidget(Minecraft client, int width, int height, int y, int itemHeight) {
            super(client, width, height, y, itemHeight);
        }

        @Override
        public int getRowWidth() {
            // Rows are capped at 380 pixels but keep a 20-pixel margin on narrow screens; a width
            // of 300 gives 280.
            return Math.min(380, this.width - 20);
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
    }

    /**
     * Common entry type, so one list can hold both project rows and local-file rows.
     */
    private abstract class CatalogEntry extends ContainerObjectSelectionList.Entry<CatalogEntry> {
    }

    /**
     * Строка найденного проекта Modrinth с кнопкой скачивания
     */
    private class ProjectEntry extends CatalogEntry {
        private final ModrinthCatalogClient.ProjectItem project;
        private final Button downloadBtn;
        /**
         * Guards against starting a second download from the same row while one is running.
         */
        private boolean downloading = false;

        public ProjectEntry(ModrinthCatalogClient.ProjectItem project) {
            this.project = project;
            this.downloadBtn = Button.builder(Component.translatable("aerosync.button.download"), b -> triggerDownload())
                    .bounds(0, 0, 75, 18).build();
        }

        private void triggerDownload() {
            if (downloading) return;
            downloading = true;
            this.downloadBtn.active = false;
            this.downloadBtn.setMessage(Component.translatable("aerosync.button.downloading"));

            Path gameDir = Path.of(".");
            CompletableFuture.supplyAsync(() -> {
                try {
                    // Any exception from the download counts as a failure and leads to the failure
                    // branch below.
                    return ModrinthCatalogClient.downloadProject(project.id(), project.projectType(), gameDir);
                } catch (Exception e) {
                    return false;
                }
            }).thenAcceptAsync(success -> {
                Minecraft mc = Minecraft.getInstance();
                if (mc != null) {
                    mc.execute(() -> {
                        downloading = false;
                        // After a success the button stays inactive with the installed label, so
                        // the same row cannot download again.
                        if (success) {
                            downloadBtn.setMessage(Component.translatable("aerosync.button.installed"));
                            AeroToastUtils.showToast("aerosync.toast.download_success", "aerosync.toast.technical_detail", project.title());
                        } else {
                            // After a failure the button is enabled again, so the user can retry.
                            downloadBtn.active = true;
                            downloadBtn.setMessage(Component.translatable("aerosync.button.download"));
                            AeroToastUtils.showErrorToast("aerosync.toast.download_failed", "aerosync.toast.technical_detail", project.title());
                        }
                    });
                }
            });
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of(downloadBtn);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            // Returning the button here lets the list pass mouse events to it.
            return List.of(downloadBtn);
        }

        @Override
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            Component title = Component.literal(project.title()).withStyle(ChatFormatting.BOLD);
            graphics.drawString(AeroContentCatalogScreen.this.font, title, left + 4, top + 2, 0xFFFFFFFF, true);

            String desc = project.description();
            // Long descriptions are cut to 57 characters plus "...", so a 75-character text shows
            // as exactly 60 characters.
            if (desc.length() > 60) desc = desc.substring(0, 57) + "...";
            graphics.drawString(AeroContentCatalogScreen.this.font, Component.literal(desc), left + 4, top + 14, 0xFFAAAAAA, false);

            String meta = "by " + project.author() + " | 📥 " + project.downloads();
            graphics.drawString(AeroContentCatalogScreen.this.font, Component.literal(meta), left + 4, top + 24, 0xFF777777, false);

            // Button positions are set on every render from the list's row width. Clicks are
            // tested against the last drawn position, which puts the 75-pixel button 5 pixels from
            // the row's right edge.
            this.downloadBtn.setX(left + AeroContentCatalogScreen.this.listWidget.getRowWidth() - 80);
            this.downloadBtn.setY(top + 8);
            this.downloadBtn.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Строка установленного локального файла с кнопками
     * включения/выключения и удаления
     */
    private class LocalEntry extends CatalogEntry {
        private final ModrinthCatalogClient.LocalItem item;
        private final Button toggleBtn;
        private final Button deleteBtn;

        public LocalEntry(ModrinthCatalogClient.LocalItem item) {
            this.item = item;
            // The label is fixed when the row is built. After a toggle the list is rebuilt, so new
            // rows pick up the new state.
            Component stateText = item.enabled() ? Component.translatable("aerosync.button.disable") : Component.translatable("aerosync.button.enable");
            
            this.toggleBtn = Button.builder(stateText, b -> toggleItem())
                    .bounds(0, 0, 65, 18).build();
            this.deleteBtn = Button.builder(Component.translatable("aerosync.button.delete"), b -> deleteItem())
                    .bounds(0, 0, 55, 18).build();
        }

        private void toggleItem() {
            try {
                // A successful toggle reloads the list. After an IOException only the error toast
                // appears, and the list is left as it was.
                ModrinthCatalogClient.toggleLocalItem(item);
                // Reload the list
                AeroContentCatalogScreen.this.refreshContent();
            } catch (IOException e) {
                AeroToastUtils.showErrorToast("aerosync.toast.p2p_error", "aerosync.toast.technical_detail", e.getMessage());
            }
        }

        private void deleteItem() {
            try {
                // Same flow as toggleItem: reload the list on success, or show the error toast on
                // IOException.
                ModrinthCatalogClient.deleteLocalItem(item);
                // Reload the list
                AeroContentCatalogScreen.this.refreshContent();
            } catch (IOException e) {
                AeroToastUtils.showErrorToast("aerosync.toast.p2p_error", "aerosync.toast.technical_detail", e.getMessage());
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
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // The file name is drawn in one colour when enabled() is true and another when it is
            // false.
            int labelColor = item.enabled() ? 0xFF55FF55 : 0xFFFF5555;
            graphics.drawString(AeroContentCatalogScreen.this.font, Component.literal(item.filename()), left + 4, top + 4, labelColor, true);
            
            String status = item.enabled() ? "[Активен]" : "[Отключён]";
            graphics.drawString(AeroContentCatalogScreen.this.font, Component.literal(status), left + 4, top + 18, 0xFF888888, false);

            // The toggle (65 wide) ends 63 pixels from the row's right edge, and the delete button
            // (55 wide) starts 5 pixels after it, ending 3 pixels from the edge.
            this.toggleBtn.setX(left + AeroContentCatalogScreen.this.listWidget.getRowWidth() - 128);
            this.toggleBtn.setY(top + 8);
            this.toggleBtn.render(graphics, mouseX, mouseY, partialTick);

            this.deleteBtn.setX(left + AeroContentCatalogScreen.this.listWidget.getRowWidth() - 58);
            this.deleteBtn.setY(top + 8);
            this.deleteBtn.render(graphics, mouseX, mouseY, partialTick);
        }
    }
}
