/*
 * A Minecraft client screen that browses Modrinth projects by category, or lists the locally
 * installed files of that category, and lets the user download, enable, disable or delete them.
 * init builds every widget and then calls refreshContent. Each control (category, tab, search
 * text, sort, page) updates the shared state fields and calls refreshContent again. refreshContent
 * runs the lookup in a background future and applies the result on the client thread through
 * minecraft.execute. The entry classes are inner classes that use the outer font, listWidget and
 * refreshContent directly. A page size of 20 is written literally in four separate places, so all
 * of them must change together.
 */
package n02.aerosync.gui;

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
    
    // State
    private String selectedCategory = "mod"; // Default
    private boolean isInstalledTab = false;  // False = Global discovery, True = Locally Installed
    /**
     * One of four keys cycled by cycleSort; it is sent to the search call and also forms the
     * translation key aerosync.sort.<key>.
     */
    private String currentSort = "downloads";
    /**
     * Zero-based; the browse request offset is currentPage * 20.
     */
    private int currentPage = 0;
    /**
     * In browse mode this is the server's total hit count; in the installed tab it is the number
     * of entries left after the filter.
     */
    private int totalHits = 0;
    /**
     * Set by refreshContent and cleared only when the current request's result is applied; render
     * shows loading text while it is true.
     */
    private boolean isLoading = false;
    // Numbers each refresh; a result reaches the list only if no later refresh has started.
    private int latestRequest = 0;

    // UI Elements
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

    public AeroContentCatalogScreen(Screen parent) {
        super(Component.translatable("aerosync.title.modrinth_catalog"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The three 100-wide category buttons start at centerX-155, -50 and +55, leaving 5px gaps
        // and spanning centerX-155 to centerX+155.
        int centerX = this.width / 2;
        int topY = 22;

        // Категории: Mods, Packs, Shaders
        this.categoryModBtn = Button.builder(Component.translatable("aerosync.tab.mods"), button -> {
            selectCategory("mod");
        }).bounds(centerX - 155, topY, 100, 18).build();

        this.categoryPackBtn = Button.builder(Component.translatable("aerosync.tab.resourcepacks"), button -> {
            selectCategory("resourcepack");
        }).bounds(centerX - 50, topY, 100, 18).build();

        this.categoryShaderBtn = Button.builder(Component.translatable("aerosync.tab.shaders"), button -> {
            selectCategory("shader");
        }).bounds(centerX + 55, topY, 100, 18).build();

        this.addRenderableWidget(this.categoryModBtn);
        this.addRenderableWidget(this.categoryPackBtn);
        this.addRenderableWidget(this.categoryShaderBtn);

        // Вкладки поиска: Browse vs Installed
        int modeY = topY + 22;
        this.tabBrowseBtn = Button.builder(Component.translatable("aerosync.tab.browse"), button -> {
            selectTab(false);
        }).bounds(centerX - 155, modeY, 110, 18).build();

        this.tabInstalledBtn = Button.builder(Component.translatable("aerosync.tab.installed"), button -> {
            selectTab(true);
        }).bounds(centerX - 40, modeY, 110, 18).build();

        this.addRenderableWidget(this.tabBrowseBtn);
        this.addRenderableWidget(this.tabInstalledBtn);

        // Строка поиска и кнопка сортировки
        this.searchField = new EditBox(this.font, centerX + 75, modeY, 95, 18, Component.translatable("aerosync.button.search"));
        this.searchField.setMaxLength(128);
        this.searchField.setHint(Component.literal("Поиск..."));
        // Fires on every text change, so each keystroke starts a new request; latestRequest makes
        // the older results drop out.
        this.searchField.setResponder(text -> {
            this.currentPage = 0;
            refreshContent();
        });
        this.addRenderableWidget(this.searchField);

        this.sortButton = Button.builder(getSortButtonText(), button -> cycleSort())
            .bounds(centerX + 173, modeY, 80, 18).build();
        this.addRenderableWidget(this.sortButton);

        // Список проектов
        int listTop = modeY + 24;
        // The list ends 32px above the bottom so the pagination row at height-26 stays clear; its
        // 36px item height fits ProjectEntry's three text lines at top+2, +14 and +24.
        int listBottom = this.height - 32;
        int listHeight = listBottom - listTop;
        this.listWidget = new CatalogListWidget(this.minecraft, this.width, listHeight, listTop, 36);
        this.addRenderableWidget(this.listWidget);

        // Пагинация снизу
        int bottomY = this.height - 26;
        this.prevButton = Button.builder(Component.literal("<"), button -> changePage(-1))
            .bounds(centerX - 150, bottomY, 30, 20).build();
        this.nextButton = Button.builder(Component.literal(">"), button -> changePage(1))
            .bounds(centerX - 70, bottomY, 30, 20).build();
        
        this.addRenderableWidget(this.prevButton);
        this.addRenderableWidget(this.nextButton);

        // Кнопка Назад
        this.addRenderableWidget(Button.builder(Component.translatable("aerosync.button.back"), button -> {
            if (this.minecraft != null) {
                this.minecraft.setScreen(this.parent);
            }
        }).bounds(centerX + 50, bottomY, 100, 20).build());

        // Runs after all widgets exist: the button states need the buttons, and refreshContent
        // returns early while listWidget is null. The state fields are not reset here, so a
        // repeated init keeps the current category, tab, sort and page.
        updateCategoryAndTabButtons();
        refreshContent();
    }

    /**
     * Switching category always returns to the first page, because the old page index may be out
     * of range for the new category.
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
     * Order is downloads → relevance → updated → newest → downloads; any unrecognised value also
     * falls back to downloads.
     */
    private void cycleSort() {
        String nextSort;
        switch (this.currentSort) {
            case "downloads": nextSort = "relevance"; break;
            case "relevance": nextSort = "updated"; break;
            case "updated": nextSort = "newest"; break;
            default: nextSort = "downloads"; break;
        }
        this.currentSort = nextSort;
        this.sortButton.setMessage(getSortButtonText());
        this.currentPage = 0;
        refreshContent();
    }

    /**
     * For example, "updated" gives the key aerosync.sort.updated, which is resolved to a string
     * and passed as the argument of aerosync.button.sort.
     */
    private Component getSortButtonText() {
        String sortKey = "aerosync.sort." + this.currentSort;
        return Component.translatable("aerosync.button.sort", Component.translatable(sortKey).getString());
    }

    /**
     * A button is made inactive when it already matches the current selection, so the selected
     * category and tab show greyed out and cannot be clicked again.
     */
    private void updateCategoryAndTabButtons() {
        if (this.categoryModBtn != null) this.categoryModBtn.active = !"mod".equalsIgnoreCase(this.selectedCategory);
        if (this.categoryPackBtn != null) this.categoryPackBtn.active = !"resourcepack".equalsIgnoreCase(this.selectedCategory);
        if (this.categoryShaderBtn != null) this.categoryShaderBtn.active = !"shader".equalsIgnoreCase(this.selectedCategory);
        
        if (this.tabBrowseBtn != null) this.tabBrowseBtn.active = this.isInstalledTab;
        if (this.tabInstalledBtn != null) this.tabInstalledBtn.active = !this.isInstalledTab;

        // Sort is disabled in the installed tab because local results are not sorted by
        // currentSort.
        if (this.sortButton != null) this.sortButton.active = !this.isInstalledTab; // Сортировка для установленных файлов не актуальна
        if (this.searchField != null) this.searchField.active = true;
    }

    /**
     * A move is ignored unless the new page starts below totalHits. With 45 hits the pages are 0,
     * 1 and 2; from page 2, page 3 would start at 60, which is not below 45, so nothing changes.
     */
    private void changePage(int delta) {
        int newPage = this.currentPage + delta;
        if (newPage >= 0 && newPage * 20 < this.totalHits) {
            this.currentPage = newPage;
            refreshContent();
        }
    }

    private void refreshContent() {
        if (this.listWidget == null) return;
        // Cleared right away so the previous results do not stay visible while the new request
        // loads.
        this.listWidget.clear();
        this.isLoading = true;
        // This number is captured by the callbacks below and compared against latestRequest once
        // the result arrives.
        int request = ++latestRequest;

        String query = this.searchField != null ? this.searchField.getValue().trim() : "";
        // Resolved against the process working directory.
        Path gameDir = Path.of(".");

        if (this.isInstalledTab) {
            // Обработка локальных файлов в фоновом потоке
            CompletableFuture.supplyAsync(() -> ModrinthCatalogClient.getInstalled(selectedCategory, gameDir))
                .thenAcceptAsync(items -> {
                    if (this.minecraft != null) {
                        this.minecraft.execute(() -> {
                            // A newer refresh has started since this one, so this result is
                            // dropped.
                            if (request != latestRequest) return;
                            // Cleared again so the list holds only this request's entries.
                            this.listWidget.clear();
                            for (ModrinthCatalogClient.LocalItem item : items) {
                                // Case-insensitive substring match on the filename, and a blank
                                // query keeps every item. For example, "Mod" matches
                                // "mymod-1.0.jar".
                                if (query.isBlank() || item.filename().toLowerCase().contains(query.toLowerCase())) {
                                    this.listWidget.addLocalEntry(item);
                                }
                            }
                            this.isLoading = false;
                            // This count only drives the empty text; paging stays disabled in this
                            // tab whatever the count is.
                            this.totalHits = this.listWidget.children().size();
                            updatePaginationButtons();
                        });
                    }
                });
        } else {
            // Глобальный поиск Modrinth
            int offset = this.currentPage * 20;
            CompletableFuture.supplyAsync(() -> {
                try {
                    return ModrinthCatalogClient.search(query, selectedCategory, currentSort, offset, 20);
                } catch (Exception e) {
                    AeroSyncMod.LOGGER.error("Failed querying Modrinth API: {}", e.getMessage(), e);
                    // Any failure becomes an empty result with 0 hits, so the screen shows the
                    // empty text and disables paging instead of staying in the loading state.
                    return new ModrinthCatalogClient.SearchResult(List.of(), 0);
                }
            }).thenAcceptAsync(result -> {
                if (this.minecraft != null) {
                    this.minecraft.execute(() -> {
                        if (request != latestRequest) return;
                        this.listWidget.clear();
                        this.totalHits = result.totalHits();
                        for (ModrinthCatalogClient.ProjectItem item : result.items()) {
                            this.listWidget.addProjectEntry(item);
                        }
                        this.isLoading = false;
                        updatePaginationButtons();
                    });
                }
            });
        }
    }

    private void updatePaginationButtons() {
        // Paging is available only in browse mode. For next: on page 1 with 45 hits, (1+1)*20 = 40
        // is below 45, so next stays enabled.
        if (this.prevButton != null) this.prevButton.active = !this.isInstalledTab && this.currentPage > 0;
        if (this.nextButton != null) this.nextButton.active = !this.isInstalledTab && (this.currentPage + 1) * 20 < this.totalHits;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.render(graphics, mouseX, mouseY, delta);
        
        int centerX = this.width / 2;
        drawCenteredText(graphics, this.title, centerX, 6, 0xFFFFFF);

        if (this.isLoading) {
            drawCenteredText(graphics, Component.translatable("aerosync.status.loading"), centerX, this.height / 2, 0xFFFF55);
        } else if (this.listWidget != null && this.listWidget.children().isEmpty()) {
            drawCenteredText(graphics, Component.translatable("aerosync.status.empty"), centerX, this.height / 2, 0xAAAAAA);
        }

        // Показ текущей страницы
        if (!this.isInstalledTab && this.totalHits > 0) {
            // For example, 45 hits gives ceil(2.25) = 3 pages, so the first page reads "1 / 3".
            // The text sits at centerX-110, between the prev and next buttons.
            int totalPages = (int) Math.ceil(this.totalHits / 20.0);
            String pageText = (this.currentPage + 1) + " / " + totalPages;
            drawCenteredText(graphics, Component.literal(pageText), centerX - 110, this.height - 21, 0xDDDDDD);
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // Fills the whole screen with a dark colour whose alpha byte is C0, so it is partly
        // transparent.
        graphics.fill(0, 0, this.width, this.height, 0xC0101010);
    }

    /**
     * Centers the text by subtracting half its pixel width; integer division rounds odd widths
     * down.
     */
    private void drawCenteredText(GuiGraphics graphics, Component text, int centerX, int y, int color) {
        int width = this.font.width(text);
        graphics.drawString(this.font, text, centerX - width / 2, y, color, true);
    }

    // =========================================================================
    //  Кастомный список каталога
    // =========================================================================

    private class CatalogListWidget extends ContainerObjectSelectionList<CatalogEntry> {
        public CatalogListWidget(Minecraft client, int width, int height, int y, int itemHeight) {
            super(client, width, height, y, itemHeight);
        }

        /**
         * Gives the outer screen access to the list's protected clearEntries.
         */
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
            // Caps rows at 380px; narrower windows use the screen width minus 20.
            return Math.min(380, this.width - 20);
        }
    }

    /**
     * Shared base type, so a single list can hold both project entries and local entries.
     */
    private abstract class CatalogEntry extends ContainerObjectSelectionList.Entry<CatalogEntry> {
    }

    private class ProjectEntry extends CatalogEntry {
        private final ModrinthCatalogClient.ProjectItem project;
        private final Button downloadBtn;
        /**
         * Blocks repeated clicks while a download is running; it is only touched on the client
         * thread.
         */
        private boolean downloading = false;

        public ProjectEntry(ModrinthCatalogClient.ProjectItem project) {
            this.project = project;
            this.downloadBtn = Button.builder(Component.translatable("aerosync.button.download"), button -> {
                triggerDownload();
            }).bounds(0, 0, 75, 18).build();
        }

        /**
         * The flag and the disabled button stop a second download from starting. Any exception is
         * mapped to false, which is the failure path.
         */
        private void triggerDownload() {
            if (downloading) return;
            downloading = true;
            downloadBtn.active = false;
            downloadBtn.setMessage(Component.translatable("aerosync.button.downloading"));

            Path gameDir = Path.of(".");
            CompletableFuture.supplyAsync(() -> {
                try {
                    return ModrinthCatalogClient.downloadProject(project.id(), project.projectType(), gameDir);
                } catch (Exception e) {
                    return false;
                }
            }).thenAcceptAsync(success -> {
                // Uses Minecraft.getInstance because this inner entry has no client field of its
                // own.
                Minecraft client = Minecraft.getInstance();
                if (client != null) {
                    client.execute(() -> {
                        downloading = false;
                        // On success the button stays disabled and is relabelled as installed; on
                        // failure it is re-enabled with the original label so the user can retry.
                        if (success) {
                            downloadBtn.setMessage(Component.translatable("aerosync.button.installed"));
                            AeroToastUtils.showToast(
                                    "aerosync.toast.download_success",
                                    "aerosync.toast.technical_detail",
                                    project.title()
                            );
                        } else {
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
            return List.of(downloadBtn);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            // Returning the button as a child lets the list pass clicks and focus to it.
            return List.of(downloadBtn);
        }

        @Override
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Заголовок модификации (жирный)
            Component titleText = Component.literal(project.title()).withStyle(ChatFormatting.BOLD);
            graphics.drawString(font, titleText, left + 4, top + 2, 0xFFFFFFFF, true);
            
            // Краткое описание
            String desc = project.description();
            // Long descriptions are cut to 57 characters plus "...", so the displayed text is at
            // most 60 characters.
            if (desc.length() > 60) {
                desc = desc.substring(0, 57) + "...";
            }
            graphics.drawString(font, Component.literal(desc), left + 4, top + 14, 0xFFAAAAAA, false);
            
            // Автор и счётчик скачиваний
            String meta = "by " + project.author() + " | 📥 " + project.downloads();
            graphics.drawString(font, Component.literal(meta), left + 4, top + 24, 0xFF777777, false);

            // Кнопка скачивания
            this.downloadBtn.setX(left + listWidget.getRowWidth() - 80);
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
            // The label is fixed when the entry is built; after a toggle the whole list is rebuilt
            // by refreshContent, not changed in place.
            Component toggleText = item.enabled() ? Component.translatable("aerosync.button.disable") : Component.translatable("aerosync.button.enable");
            this.toggleBtn = Button.builder(toggleText, button -> toggleItem()).bounds(0, 0, 65, 18).build();
            this.deleteBtn = Button.builder(Component.translatable("aerosync.button.delete"), button -> deleteItem()).bounds(0, 0, 55, 18).build();
        }

        /**
         * The file operation runs on the client thread. On success the installed list reloads; on
         * an IOException an error toast shows the exception message.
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
         * Same flow as toggleItem: reload on success, error toast on an IOException.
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
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Enabled files are drawn in green and disabled files in red.
            int color = item.enabled() ? 0xFF55FF55 : 0xFFFF5555;
            graphics.drawString(font, Component.literal(item.filename()), left + 4, top + 4, color, true);
            
            String status = item.enabled() ? "[Активен]" : "[Отключён]";
            graphics.drawString(font, Component.literal(status), left + 4, top + 18, 0xFF888888, false);

            // Кнопки управления
            this.toggleBtn.setX(left + listWidget.getRowWidth() - 128);
            this.toggleBtn.setY(top + 8);
            this.toggleBtn.render(graphics, mouseX, mouseY, partialTick);

            this.deleteBtn.setX(left + listWidget.getRowWidth() - 58);
            this.deleteBtn.setY(top + 8);
            this.deleteBtn.render(graphics, mouseX, mouseY, partialTick);
        }
    }
}
