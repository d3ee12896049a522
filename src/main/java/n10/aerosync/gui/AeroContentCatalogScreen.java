/*
 * Shows a Modrinth content browser with three categories (mod, resourcepack, shader) and two
 * views: a remote search paged 20 results at a time, and a list of locally installed files. Every
 * user change (category, view, sort, search text, page) updates the screen's state fields and
 * calls refreshContent. That method clears the list, runs the ModrinthCatalogClient call on a
 * background future, and posts the result back to the client thread through Minecraft.execute,
 * where a request counter lets only the newest refresh fill the list. Row entries are inner
 * classes that share the screen's font and list widget. Project rows download asynchronously and
 * report the outcome with toasts; local rows toggle or delete a file and then refresh the list.
 */
package n10.aerosync.gui;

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
     * Category id passed to the catalog client; the tab buttons set it to "mod", "resourcepack" or
     * "shader".
     */
    private String selectedCategory = "mod";
    private boolean isInstalledTab = false;
    /**
     * Sort key sent to the search and also used to build the "aerosync.sort." translation key;
     * cycleSort rotates it through four values.
     */
    private String currentSort = "downloads";
    /**
     * Zero-based page index; the request offset is currentPage * 20, so page 2 asks for results 40
     * to 59.
     */
    private int currentPage = 0;
    /**
     * In browse view this is the server's total match count and bounds paging; in installed view
     * it is the number of rows shown after filtering.
     */
    private int totalHits = 0;
    /**
     * Set by refreshContent and cleared only when a result is applied, so render shows the loading
     * text instead of the empty text in between.
     */
    private boolean isLoading = false;
    // Numbers each refresh; a result reaches the list only if no later refresh has started.
    private int latestRequest = 0;

    private EditBox searchField;
    private Button sortButton;
    private Button prevButton;
    private Button nextButton;

    // Tabs categories
    private Button categoryModBtn;
    private Button categoryPackBtn;
    private Button categoryShaderBtn;

    // Tabs modes
    private Button tabBrowseBtn;
    private Button tabInstalledBtn;

    private CatalogListWidget listWidget;

    public AeroContentCatalogScreen(Screen parent) {
        super(Component.translatable("aerosync.title.modrinth_catalog"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Widgets are laid out relative to the horizontal centre; the three category buttons span
        // centerX-155 to centerX+155 with 5-pixel gaps.
        int centerX = this.width / 2;
        int topY = 22;

        // Row 1: Category toggles
        this.categoryModBtn = Button.builder(Component.translatable("aerosync.tab.mods"), b -> selectCategory("mod"))
                .bounds(centerX - 155, topY, 100, 18).build();
        this.categoryPackBtn = Button.builder(Component.translatable("aerosync.tab.resourcepacks"), b -> selectCategory("resourcepack"))
                .bounds(centerX - 50, topY, 100, 18).build();
        this.categoryShaderBtn = Button.builder(Component.translatable("aerosync.tab.shaders"), b -> selectCategory("shader"))
                .bounds(centerX + 55, topY, 100, 18).build();

        this.addRenderableWidget(this.categoryModBtn);
        this.addRenderableWidget(this.categoryPackBtn);
        this.addRenderableWidget(this.categoryShaderBtn);

        // Row 2: Views (Browse / Installed), Search Box & Sort
        topY += 22;
        this.tabBrowseBtn = Button.builder(Component.translatable("aerosync.tab.browse"), b -> selectTab(false))
                .bounds(centerX - 155, topY, 110, 18).build();
        this.tabInstalledBtn = Button.builder(Component.translatable("aerosync.tab.installed"), b -> selectTab(true))
                .bounds(centerX - 40, topY, 110, 18).build();

        this.addRenderableWidget(this.tabBrowseBtn);
        this.addRenderableWidget(this.tabInstalledBtn);

        this.searchField = new EditBox(this.font, centerX + 75, topY, 95, 18, Component.translatable("aerosync.button.search"));
        this.searchField.setMaxLength(128);
        this.searchField.setHint(Component.literal("Поиск..."));
        // Each edit resets to the first page and starts a new request; requests overtaken by later
        // keystrokes are dropped by the latestRequest check.
        this.searchField.setResponder(text -> {
            this.currentPage = 0;
            refreshContent();
        });
        this.addRenderableWidget(this.searchField);

        this.sortButton = Button.builder(getSortButtonText(), b -> cycleSort())
                .bounds(centerX + 173, topY, 80, 18).build();
        this.addRenderableWidget(this.sortButton);

        // List Widget
        int listTop = topY + 24;
        int listHeight = this.height - listTop - 32;
        this.listWidget = new CatalogListWidget(this.minecraft, this.width, listHeight, listTop, 36);
        this.addRenderableWidget(this.listWidget);

        // Bottom Pagination and Back Button
        int bottomY = this.height - 26;
        this.prevButton = Button.builder(Component.literal("<"), b -> changePage(-1))
                .bounds(centerX - 150, bottomY, 30, 20).build();
        this.nextButton = Button.builder(Component.literal(">"), b -> changePage(1))
                .bounds(centerX - 70, bottomY, 30, 20).build();

        this.addRenderableWidget(this.prevButton);
        this.addRenderableWidget(this.nextButton);

        this.addRenderableWidget(Button.builder(Component.translatable("aerosync.button.back"), b -> {
            if (this.minecraft != null) {
                this.minecraft.setScreen(this.parent);
            }
        }).bounds(centerX + 50, bottomY, 100, 20).build());

        // Runs after all widgets exist so the selected category and view buttons start disabled,
        // then loads the first page for the current state.
        updateCategoryAndTabButtons();
        refreshContent();
    }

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
     * Rotates downloads → relevance → updated → newest → downloads; any unknown value falls to the
     * default branch and restarts at downloads.
     */
    private void cycleSort() {
        switch (currentSort) {
            case "downloads": currentSort = "relevance"; break;
            case "relevance": currentSort = "updated"; break;
            case "updated": currentSort = "newest"; break;
            default: currentSort = "downloads"; break;
        }
        this.sortButton.setMessage(getSortButtonText());
        this.currentPage = 0;
        refreshContent();
    }

    private Component getSortButtonText() {
        String key = "aerosync.sort." + currentSort;
        // Resolves the sort name to a plain string first and passes it as the argument of the
        // "aerosync.button.sort" translation.
        return Component.translatable("aerosync.button.sort", Component.translatable(key).getString());
    }

    /**
     * The selected category and view are shown by making their own button inactive, so clicking it
     * again is impossible. The null checks let this run before init has created the widgets.
     */
    private void updateCategoryAndTabButtons() {
        // Disable the button of the currently selected category and mode
        if (this.categoryModBtn != null) this.categoryModBtn.active = !"mod".equalsIgnoreCase(selectedCategory);
        if (this.categoryPackBtn != null) this.categoryPackBtn.active = !"resourcepack".equalsIgnoreCase(selectedCategory);
        if (this.categoryShaderBtn != null) this.categoryShaderBtn.active = !"shader".equalsIgnoreCase(selectedCategory);

        if (this.tabBrowseBtn != null) this.tabBrowseBtn.active = isInstalledTab;
        if (this.tabInstalledBtn != null) this.tabInstalledBtn.active = !isInstalledTab;

        // Sorting is unavailable in installed tab
        if (this.sortButton != null) this.sortButton.active = !isInstalledTab;
        if (this.searchField != null) this.searchField.active = true;
    }

    /**
     * Moves only to a page that has results. With totalHits 45, pages 0 to 2 are valid, and going
     * to page 3 is refused because 60 < 45 is false.
     */
    private void changePage(int delta) {
        int nextP = currentPage + delta;
        if (nextP >= 0 && nextP * 20 < totalHits) {
            currentPage = nextP;
            refreshContent();
        }
    }

    /**
     * Does nothing before init has built the list. Otherwise it clears the rows at once and tags
     * this call with a new request number that the callbacks compare against.
     */
    private void refreshContent() {
        if (this.listWidget == null) {
            return;
        }
        this.listWidget.clear();
        this.isLoading = true;
        int request = ++latestRequest;

        // The query and the request number are captured now, so a later edit cannot change what
        // this request filters or searches for.
        String query = this.searchField != null ? this.searchField.getValue().trim() : "";
        Path gameDir = Path.of(".");

        if (this.isInstalledTab) {
            // Async list local items
            CompletableFuture.supplyAsync(() -> ModrinthCatalogClient.getInstalled(this.selectedCategory, gameDir))
                    .thenAcceptAsync(items -> {
                        if (this.minecraft != null) {
                            this.minecraft.execute(() -> {
                                // A newer refresh has started since this one, so its result is
                                // discarded to keep stale rows from replacing newer ones.
                                if (request != latestRequest) return;
                                this.listWidget.clear();
                                for (ModrinthCatalogClient.LocalItem item : items) {
                                    // Local filtering is a case-insensitive substring match on the
                                    // file name; a blank query keeps every item.
                                    if (query.isBlank() || item.filename().toLowerCase().contains(query.toLowerCase())) {
                                        this.listWidget.addLocalEntry(item);
                                    }
                                }
                                this.isLoading = false;
                                // Installed items are all shown on one page, so the hit count is
                                // just the number of rows added.
                                this.totalHits = this.listWidget.children().size();
                                updatePaginationButtons();
                            });
                        }
                    });
        } else {
            // The offset is computed before the async call, so the requested page matches the page
            // shown when the user clicked.
            int offset = currentPage * 20;
            CompletableFuture.supplyAsync(() -> {
                try {
                    return ModrinthCatalogClient.search(query, this.selectedCategory, this.currentSort, offset, 20);
                } catch (Exception e) {
                    AeroSyncMod.LOGGER.error("Failed querying Modrinth API: {}", e.getMessage(), e);
                    return new ModrinthCatalogClient.SearchResult(List.of(), 0);
                }
            }).thenAcceptAsync(result -> {
                if (this.minecraft != null) {
                    this.minecraft.execute(() -> {
                        if (request != latestRequest) return;
                        this.listWidget.clear();
                        this.totalHits = result.totalHits();
                        for (ModrinthCatalogClient.ProjectItem project : result.items()) {
                            this.listWidget.addProjectEntry(project);
                        }
                        this.isLoading = false;
                        updatePaginationButtons();
                    });
                }
            });
        }
    }

    /**
     * Paging applies only to browse view. Next is enabled while later results exist; for example,
     * page 1 with 45 hits gives 40 < 45, so it is enabled.
     */
    private void updatePaginationButtons() {
        if (this.prevButton != null) this.prevButton.active = !isInstalledTab && currentPage > 0;
        if (this.nextButton != null) this.nextButton.active = !isInstalledTab && (currentPage + 1) * 20 < totalHits;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.render(graphics, mouseX, mouseY, delta);

        int centerX = this.width / 2;
        this.drawCenteredText(graphics, this.title, centerX, 6, 0xFFFFFF);

        if (isLoading) {
            this.drawCenteredText(graphics, Component.translatable("aerosync.status.loading"), centerX, this.height / 2, 0xFFFF55);
        } else if (this.listWidget != null && this.listWidget.children().isEmpty()) {
            this.drawCenteredText(graphics, Component.translatable("aerosync.status.empty"), centerX, this.height / 2, 0xAAAAAA);
        }

        // Page display
        if (!isInstalledTab && totalHits > 0) {
            // Rounds up so a partial last page counts; 45 hits gives 3 pages, shown as "1 / 3" on
            // the first page.
            int totalPages = (int) Math.ceil(totalHits / 20.0);
            String pageInfo = (currentPage + 1) + " / " + totalPages;
            // Drawn at centerX-110, in the gap between the "<" and ">" buttons.
            this.drawCenteredText(graphics, Component.literal(pageInfo), centerX - 110, this.height - 21, 0xDDDDDD);
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // Replaces the default background with one flat translucent dark fill over the whole
        // screen.
        graphics.fill(0, 0, this.width, this.height, 0xC0101010);
    }

    private void drawCenteredText(GuiGraphics graphics, Component text, int centerX, int y, int color) {
        int w = this.font.width(text);
        // Shifts the text left by half its pixel width so its centre sits on centerX.
        graphics.drawString(this.font, text, centerX - w / 2, y, color, true);
    }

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
            // Rows are at most 380 pixels wide and keep a 20-pixel margin on narrow screens; for
            // example, a 300-pixel-wide list gives 280.
            return Math.min(380, this.width - 20);
        }
    }

    private abstract class CatalogEntry extends ContainerObjectSelectionList.Entry<CatalogEntry> {
    }

    private class ProjectEntry extends CatalogEntry {
        private final ModrinthCatalogClient.ProjectItem project;
        private final Button downloadBtn;
        /**
         * Stops a second click from starting a parallel download while one is in flight for this
         * row.
         */
        private boolean downloading = false;

        public ProjectEntry(ModrinthCatalogClient.ProjectItem project) {
            this.project = project;
            this.downloadBtn = Button.builder(Component.translatable("aerosync.button.download"), b -> triggerDownload())
                    .bounds(0, 0, 75, 18).build();
        }

        /**
         * Disables the button and relabels it before the download starts. The result is applied on
         * the client thread, and any exception from the download counts as failure.
         */
        private void triggerDownload() {
            if (downloading) return;
            downloading = true;
            this.downloadBtn.active = false;
            this.downloadBtn.setMessage(Component.translatable("aerosync.button.downloading"));

            Path gameDir = Path.of(".");
            CompletableFuture.supplyAsync(() -> {
                try {
                    return ModrinthCatalogClient.downloadProject(project.id(), project.projectType(), gameDir);
                } catch (Exception e) {
                    return false;
                }
            }).thenAcceptAsync(success -> {
                Minecraft client = Minecraft.getInstance();
                if (client != null) {
                    client.execute(() -> {
                        downloading = false;
                        // On success the button stays inactive with the installed label; that
                        // state lives only in this entry and is lost when a refresh rebuilds the
                        // rows.
                        if (success) {
                            this.downloadBtn.setMessage(Component.translatable("aerosync.button.installed"));
                            AeroToastUtils.showToast("aerosync.toast.download_success", "aerosync.toast.technical_detail", project.title());
                        } else {
                            // On failure the button is re-enabled with its original label so the
                            // user can retry.
                            this.downloadBtn.active = true;
                            this.downloadBtn.setMessage(Component.translatable("aerosync.button.download"));
                            AeroToastUtils.showErrorToast("aerosync.toast.download_failed", "aerosync.toast.technical_detail", project.title());
                        }
                    });
                }
            });
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of(this.downloadBtn);
        }

        /**
         * Returning the button here lets the list route mouse and keyboard events to it;
         * narratables exposes it to narration.
         */
        @Override
        public List<? extends GuiEventListener> children() {
            return List.of(this.downloadBtn);
        }

        @Override
        public void renderContent(GuiGraphics graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            int left = this.getX();
            int top = this.getY();

            // Name
            Component titleText = Component.literal(project.title()).withStyle(ChatFormatting.BOLD);
            graphics.drawString(AeroContentCatalogScreen.this.font, titleText, left + 4, top + 2, 0xFFFFFF, true);

            // Description truncated
            String desc = project.description();
            // Long descriptions are cut to 57 characters plus "...", so a 75-character text is
            // drawn as 60 characters.
            if (desc.length() > 60) desc = desc.substring(0, 57) + "...";
            graphics.drawString(AeroContentCatalogScreen.this.font, Component.literal(desc), left + 4, top + 14, 0xAAAAAA, false);

            // Stats
            String meta = "by " + project.author() + " | 📥 " + project.downloads();
            graphics.drawString(AeroContentCatalogScreen.this.font, Component.literal(meta), left + 4, top + 24, 0x777777, false);

            // Buttons
            this.downloadBtn.setX(left + AeroContentCatalogScreen.this.listWidget.getRowWidth() - 80);
            this.downloadBtn.setY(top + 8);
            this.downloadBtn.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    private class LocalEntry extends CatalogEntry {
        private final ModrinthCatalogClient.LocalItem item;
        private final Button toggleBtn;
        private final Button deleteBtn;

        public LocalEntry(ModrinthCatalogClient.LocalItem item) {
            this.item = item;
            // The label is fixed when the entry is built from the item's enabled flag; after a
            // toggle, refreshContent builds new entries with freshly loaded items.
            Component toggleText = item.enabled() ? Component.translatable("aerosync.button.disable") : Component.translatable("aerosync.button.enable");
            this.toggleBtn = Button.builder(toggleText, b -> toggleItem())
                    .bounds(0, 0, 65, 18).build();
            this.deleteBtn = Button.builder(Component.translatable("aerosync.button.delete"), b -> deleteItem())
                    .bounds(0, 0, 55, 18).build();
        }

        /**
         * On an IOException the list is not refreshed, and an error toast shows the exception
         * message instead.
         */
        private void toggleItem() {
            try {
                ModrinthCatalogClient.toggleLocalItem(item);
                refreshContent();
            } catch (IOException e) {
                AeroToastUtils.showErrorToast("aerosync.toast.p2p_error", "aerosync.toast.technical_detail", e.getMessage());
            }
        }

        private void deleteItem() {
            try {
                ModrinthCatalogClient.deleteLocalItem(item);
                refreshContent();
            } catch (IOException e) {
                AeroToastUtils.showErrorToast("aerosync.toast.p2p_error", "aerosync.toast.technical_detail", e.getMessage());
            }
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of(this.toggleBtn, this.deleteBtn);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return List.of(this.toggleBtn, this.deleteBtn);
        }

        @Override
        public void renderContent(GuiGraphics graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            int left = this.getX();
            int top = this.getY();

            // File name
            int color = item.enabled() ? 0x55FF55 : 0xFF5555;
            graphics.drawString(AeroContentCatalogScreen.this.font, Component.literal(item.filename()), left + 4, top + 4, color, true);

            String status = item.enabled() ? "[Активен]" : "[Отключён]";
            graphics.drawString(AeroContentCatalogScreen.this.font, Component.literal(status), left + 4, top + 18, 0x888888, false);

            // Buttons
            this.toggleBtn.setX(left + AeroContentCatalogScreen.this.listWidget.getRowWidth() - 128);
            this.toggleBtn.setY(top + 8);
            this.toggleBtn.render(graphics, mouseX, mouseY, partialTick);

            this.deleteBtn.setX(left + AeroContentCatalogScreen.this.listWidget.getRowWidth() - 58);
            this.deleteBtn.setY(top + 8);
            this.deleteBtn.render(graphics, mouseX, mouseY, partialTick);
        }
    }
}
