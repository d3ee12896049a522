/*
 * Lets the player browse a remote Modrinth catalog or the locally installed files for one of three
 * categories (mod, resource pack, shader), with sorting, text search, paging, downloading,
 * toggling and deleting. Every control change updates the state fields and calls refreshContent.
 * That method clears the list and runs the client call on a background pool, then posts the result
 * back to the game thread through minecraft.execute, where a request counter drops replies that
 * are no longer current. The inner entry classes share the screen's font and list widget, and they
 * place their buttons during every render. refreshContent does nothing until init has created the
 * list widget.
 */
package n03.aerosync.gui;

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

    // Состояния экрана
    private String selectedCategory = "mod";
    /**
     * Chooses between listing local files and querying the remote search; it also disables sorting
     * and paging.
     */
    private boolean isInstalledTab = false;
    /**
     * One of four values that cycleSort steps through; it is passed to the search and also builds
     * the sort label's translation key.
     */
    private String currentSort = "downloads";
    /**
     * Zero-based page index with a fixed page size of 20, the same size used in changePage,
     * refreshContent and updatePaginationButtons; every filter change resets it to 0.
     */
    private int currentPage = 0;
    /**
     * Holds the remote total on the browse tab or the number of shown rows on the installed tab;
     * changePage and the page counter are bounded by it.
     */
    private int totalHits = 0;
    /**
     * Set when a refresh starts and cleared only by the reply that matches latestRequest, so a
     * superseded reply never hides the loading text.
     */
    private boolean isLoading = false;
    // Numbers each refresh; a result reaches the list only if no later refresh has started.
    private int latestRequest = 0;

    // Виджеты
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
        // Each time init runs, the widgets are rebuilt from the state fields, so the chosen
        // category, tab, sort and page carry over.
        int centerX = this.width / 2;
        int startY = 22;

        // Ряд выбора категорий
        this.categoryModBtn = Button.builder(Component.translatable("aerosync.tab.mods"), (b) -> selectCategory("mod"))
                .bounds(centerX - 155, startY, 100, 18).build();
        // The three 100-wide category buttons start at centerX-155, -50 and +55, which leaves 5 px
        // gaps.
        this.categoryPackBtn = Button.builder(Component.translatable("aerosync.tab.resourcepacks"), (b) -> selectCategory("resourcepack"))
                .bounds(centerX - 50, startY, 100, 18).build();
        this.categoryShaderBtn = Button.builder(Component.translatable("aerosync.tab.shaders"), (b) -> selectCategory("shader"))
                .bounds(centerX + 55, startY, 100, 18).build();

        this.addRenderableWidget(categoryModBtn);
        this.addRenderableWidget(categoryPackBtn);
        this.addRenderableWidget(categoryShaderBtn);

        // Ряд вкладок и сортировки/поиска
        int row2Y = startY + 22;
        this.tabBrowseBtn = Button.builder(Component.translatable("aerosync.tab.browse"), (b) -> selectTab(false))
                .bounds(centerX - 155, row2Y, 110, 18).build();
        this.tabInstalledBtn = Button.builder(Component.translatable("aerosync.tab.installed"), (b) -> selectTab(true))
                .bounds(centerX - 40, row2Y, 110, 18).build();

        this.addRenderableWidget(tabBrowseBtn);
        this.addRenderableWidget(tabInstalledBtn);

        // The search box sits between the installed tab (ending at centerX+70) and the sort button
        // (starting at centerX+173).
        this.searchField = new EditBox(this.font, centerX + 75, row2Y, 95, 18, Component.translatable("aerosync.button.search"));
        this.searchField.setMaxLength(128);
        this.searchField.setHint(Component.literal("Поиск..."));
        // Fires on every edit, so each keystroke starts a new request; only the last reply is
        // shown because of latestRequest.
        this.searchField.setResponder(text -> {
            this.currentPage = 0;
            refreshContent();
        });
        this.addRenderableWidget(this.searchField);

        this.sortButton = Button.builder(getSortButtonText(), (b) -> cycleSort())
                .bounds(centerX + 173, row2Y, 80, 18).build();
        this.addRenderableWidget(sortButton);

        // Список предметов
        int listTop = row2Y + 24;
        int listBottom = this.height - 32;
        int listHeight = listBottom - listTop;
        // With height 240 the list runs from y 68 to 208, which is 140 px or about three 36 px
        // rows. Row height 36 fits the entry text drawn at top+2, +14 and +24.
        this.listWidget = new CatalogListWidget(this.minecraft, this.width, listHeight, listTop, 36);
        this.addRenderableWidget(this.listWidget);

        // Ряд пагинации и кнопка "Назад"
        int footerY = this.height - 26;
        this.prevButton = Button.builder(Component.literal("<"), (b) -> changePage(-1))
                .bounds(centerX - 150, footerY, 30, 20).build();
        this.nextButton = Button.builder(Component.literal(">"), (b) -> changePage(1))
                .bounds(centerX - 70, footerY, 30, 20).build();

        this.addRenderableWidget(prevButton);
        this.addRenderableWidget(nextButton);

        this.addRenderableWidget(Button.builder(Component.translatable("aerosync.button.back"), (b) -> {
            if (this.minecraft != null) {
                this.minecraft.setScreen(parent);
            }
        }).bounds(centerX + 50, footerY, 100, 20).build());

        // Button states are set before the first refresh, and the refresh needs listWidget, which
        // exists only from this point on.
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

    private void cycleSort() {
        // Cycles downloads → relevance → updated → newest → downloads; the default branch covers
        // "newest" and any unexpected value.
        String next = switch (currentSort) {
            case "downloads" -> "relevance";
            case "relevance" -> "updated";
            case "updated" -> "newest";
            default -> "downloads";
        };
        this.currentSort = next;
        this.sortButton.setMessage(getSortButtonText());
        this.currentPage = 0;
        refreshContent();
    }

    private Component getSortButtonText() {
        String key = "aerosync.sort." + currentSort;
        // The inner sort name is resolved to a plain string first and passed as the argument of
        // the outer label. For example, "updated" gives the inner key "aerosync.sort.updated".
        return Component.translatable("aerosync.button.sort", Component.translatable(key).getString());
    }

    private void updateCategoryAndTabButtons() {
        // The button for the current choice is disabled so that it reads as the selected one. The
        // null checks cover calls made before init has built the buttons.
        if (categoryModBtn != null) categoryModBtn.active = !"mod".equalsIgnoreCase(selectedCategory);
        if (categoryPackBtn != null) categoryPackBtn.active = !"resourcepack".equalsIgnoreCase(selectedCategory);
        if (categoryShaderBtn != null) categoryShaderBtn.active = !"shader".equalsIgnoreCase(selectedCategory);

        if (tabBrowseBtn != null) tabBrowseBtn.active = isInstalledTab;
        if (tabInstalledBtn != null) tabInstalledBtn.active = !isInstalledTab;

        // Sorting applies only to the remote search, so it is disabled on the installed tab; the
        // search box stays usable because local rows are filtered by file name.
        if (this.sortButton != null) this.sortButton.active = !isInstalledTab;
        if (this.searchField != null) this.searchField.active = true; // поиск активен в обоих вкладках
    }

    private void changePage(int delta) {
        int nextPage = this.currentPage + delta;
        // With totalHits 45 the valid pages are 0 to 2. From page 2, the next page would be 3, and
        // 60 < 45 fails, so nothing changes.
        if (nextPage >= 0 && (nextPage * 20) < this.totalHits) {
            this.currentPage = nextPage;
            refreshContent();
        }
    }

    private void refreshContent() {
        if (listWidget == null) return;
        // Old rows are removed at once, so the loading text shows over an empty list until the
        // reply arrives.
        listWidget.clear();
        isLoading = true;
        // Each lambda below keeps its own number, and a later refresh bumps the field so that
        // earlier replies are ignored.
        int request = ++latestRequest;
        // The query is read once here, so later typing cannot change what this request filters or
        // searches for.
        String query = searchField != null ? searchField.getValue().trim() : "";
        // Resolves relative to the working directory of the game process.
        Path gameDir = Path.of(".");

        if (this.isInstalledTab) {
            // The listing runs on the common pool. The widget is changed only inside
            // minecraft.execute, on the game thread.
            CompletableFuture.supplyAsync(() -> ModrinthCatalogClient.getInstalled(selectedCategory, gameDir))
                    .thenAcceptAsync(installedList -> {
                        if (minecraft != null) {
                            minecraft.execute(() -> {
                                // A newer refresh has started, so this reply is dropped and that
                                // refresh owns the list and isLoading.
                                if (request != latestRequest) return;
                                listWidget.clear();
                                for (ModrinthCatalogClient.LocalItem item : installedList) {
                                    // Локальный поиск по подстроке в имени файла
                                    if (!query.isBlank() && !item.filename().toLowerCase().contains(query.toLowerCase())) {
                                        continue;
                                    }
                                    listWidget.addLocalEntry(item);
                                }
                                isLoading = false;
                                // The count of kept rows stands in for the total; paging stays
                                // disabled on this tab whatever the value.
                                totalHits = listWidget.children().size();
                                updatePaginationButtons();
                            });
                        }
                    });
        } else {
            // Page 2 gives offset 40, so the search asks for items 40 to 59.
            int offset = currentPage * 20;
            CompletableFuture.supplyAsync(() -> {
                try {
                    return ModrinthCatalogClient.search(query, selectedCategory, currentSort, offset, 20);
                } catch (Exception e) {
                    AeroSyncMod.LOGGER.error("Failed querying Modrinth API: {}", e.getMessage(), e);
                    // Any failure becomes an empty result with 0 hits, so the list shows the empty
                    // status and both page buttons turn off.
                    return new ModrinthCatalogClient.SearchResult(List.of(), 0);
                }
            }).thenAcceptAsync(result -> {
                if (minecraft != null) {
                    minecraft.execute(() -> {
                        if (request != latestRequest) return;
                        listWidget.clear();
                        this.totalHits = result.totalHits();
                        for (ModrinthCatalogClient.ProjectItem item : result.items()) {
                            listWidget.addProjectEntry(item);
                        }
                        isLoading = false;
                        updatePaginationButtons();
                    });
                }
            });
        }
    }

    private void updatePaginationButtons() {
        // Buttons are enabled only when the target page exists. For example, page 1 of 45 hits
        // enables both buttons (40 < 45), and page 2 disables next (60 < 45 fails).
        if (prevButton != null) prevButton.active = !isInstalledTab && currentPage > 0;
        if (nextButton != null) nextButton.active = !isInstalledTab && ((currentPage + 1) * 20 < totalHits);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        super.render(graphics, mouseX, mouseY, delta);
        int centerX = this.width / 2;

        // Заголовок
        drawCenteredText(graphics, this.title, centerX, 6, 0xFFFFFF);

        // Индикатор загрузки или пустой список
        if (isLoading) {
            drawCenteredText(graphics, Component.translatable("aerosync.status.loading"), centerX, this.height / 2, 0xFFFF55);
        } else if (listWidget != null && listWidget.children().isEmpty()) {
            drawCenteredText(graphics, Component.translatable("aerosync.status.empty"), centerX, this.height / 2, 0xAAAAAA);
        }

        // Номер страницы (во вкладке обзора)
        if (!isInstalledTab && totalHits > 0) {
            // 45 hits gives ceil(2.25) = 3, so the first page reads "1 / 3".
            int totalPages = (int) Math.ceil(totalHits / 20.0);
            String pageInfo = (currentPage + 1) + " / " + totalPages;
            // x = centerX-110 falls in the gap between the < button (ending at centerX-120) and
            // the > button (starting at centerX-70), and y lines up with the 20 px footer buttons.
            drawCenteredText(graphics, Component.literal(pageInfo), centerX - 110, this.height - 21, 0xDDDDDD);
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // Заливаем фон темной полупрозрачной плитой для читаемости текста
        graphics.fill(0, 0, this.width, this.height, 0xC0101010);
    }

    private void drawCenteredText(GuiGraphics gfx, Component text, int x, int y, int color) {
        int width = this.font.width(text);
        // Moves the start left by half the measured width, so x marks the centre; the text is
        // drawn with a shadow.
        gfx.drawString(this.font, text, x - width / 2, y, color, true);
    }

    // --- Вспомогательные классы для списка ---
    private class CatalogListWidget extends ContainerObjectSelectionList<CatalogEntry> {
        public CatalogListWidget(Minecraft client, int width, int height, int top, int itemHeight) {
            super(client, width, height, top, itemHeight);
        }

        public void clear() {
            // Public wrapper so the screen can empty the list through the inherited clearEntries.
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
            // Caps the row at 380 px; narrower windows keep 10 px on each side, so a 300 px list
            // gets 280 px rows.
            return Math.min(380, this.width - 20);
        }
    }

    /**
     * Common base so that remote and local rows can share one list type.
     */
    private abstract class CatalogEntry extends ContainerObjectSelectionList.Entry<CatalogEntry> {
    }

    private class ProjectEntry extends CatalogEntry {
        private final ModrinthCatalogClient.ProjectItem project;
        private final Button downloadBtn;
        /**
         * Blocks repeated clicks while a download is running; the button is also disabled for that
         * time.
         */
        private boolean downloading = false;

        public ProjectEntry(ModrinthCatalogClient.ProjectItem project) {
            this.project = project;
            this.downloadBtn = Button.builder(Component.translatable("aerosync.button.download"), (b) -> triggerDownload())
                    .bounds(0, 0, 75, 18).build();
        }

        private void triggerDownload() {
            if (downloading) return;
            downloading = true;
            downloadBtn.active = false;
            downloadBtn.setMessage(Component.translatable("aerosync.button.downloading"));

            Path gameDir = Path.of(".");
            CompletableFuture.supplyAsync(() -> {
                try {
                    // Runs on the common pool so the network and file work does not stall
                    // rendering.
                    return ModrinthCatalogClient.downloadProject(project.id(), project.projectType(), gameDir);
                } catch (Exception e) {
                    // Every exception is turned into a plain failure, so the failure branch below
                    // re-enables the button.
                    return false;
                }
            }).thenAcceptAsync(success -> {
                Minecraft client = Minecraft.getInstance();
                if (client != null) {
                    // The button and toast are updated on the game thread.
                    client.execute(() -> {
                        downloading = false;
                        if (success) {
                            // On success the button stays disabled and shows the installed label,
                            // which stops a second download from this row.
                            downloadBtn.setMessage(Component.translatable("aerosync.button.installed"));
                            AeroToastUtils.showToast("aerosync.toast.download_success", "aerosync.toast.technical_detail", project.title());
                        } else {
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
            // Both lists return the same button, so it receives clicks and narration from the
            // list.
            return List.of(downloadBtn);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return List.of(downloadBtn);
        }

        @Override
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Заголовок мода (жирный)
            Component titleComp = Component.literal(project.title()).withStyle(ChatFormatting.BOLD);
            graphics.drawString(AeroContentCatalogScreen.this.font, titleComp, left + 4, top + 2, 0xFFFFFFFF, true);

            // Описание (серое, второстепенное)
            String descText = project.description();
            // Text over 60 characters is cut to 57 plus "...", so it is at most 60 characters
            // long.
            if (descText.length() > 60) descText = descText.substring(0, 57) + "...";
            graphics.drawString(AeroContentCatalogScreen.this.font, Component.literal(descText), left + 4, top + 14, 0xFFAAAAAA, false);

            // Автор и скачивания
            String stats = "by " + project.author() + " | 📥 " + project.downloads();
            graphics.drawString(AeroContentCatalogScreen.this.font, Component.literal(stats), left + 4, top + 24, 0xFF777777, false);

            // Позиционируем кнопку загрузки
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
            // The label is fixed when the entry is built; it stays current because each refresh
            // rebuilds every entry.
            Component toggleText = item.enabled() ? Component.translatable("aerosync.button.disable") : Component.translatable("aerosync.button.enable");
            this.toggleBtn = Button.builder(toggleText, (b) -> toggleItem())
                    .bounds(0, 0, 65, 18).build();
            this.deleteBtn = Button.builder(Component.translatable("aerosync.button.delete"), (b) -> deleteItem())
                    .bounds(0, 0, 55, 18).build();
        }

        private void toggleItem() {
            try {
                // Runs on the game thread inside the click handler. On success the list is rebuilt
                // from disk so the new state shows.
                ModrinthCatalogClient.toggleLocalItem(item);
                // Обновляем список
                refreshContent();
            } catch (IOException e) {
                // On an I/O error only a toast is shown and the list is kept as it was.
                AeroToastUtils.showErrorToast("aerosync.toast.p2p_error", "aerosync.toast.technical_detail", e.getMessage());
            }
        }

        private void deleteItem() {
            try {
                // Same flow as toggleItem: delete, then reload the list; a failure leaves the row
                // in place.
                ModrinthCatalogClient.deleteLocalItem(item);
                // Обновляем список
                refreshContent();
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
            // Green marks enabled files and red marks disabled ones; the status text below says
            // the same in words.
            int textColor = item.enabled() ? 0xFF55FF55 : 0xFFFF5555;
            graphics.drawString(AeroContentCatalogScreen.this.font, Component.literal(item.filename()), left + 4, top + 4, textColor, true);

            String status = item.enabled() ? "[Активен]" : "[Отключён]";
            graphics.drawString(AeroContentCatalogScreen.this.font, Component.literal(status), left + 4, top + 18, 0xFF888888, false);

            // Кнопки управления
            this.toggleBtn.setX(left + AeroContentCatalogScreen.this.listWidget.getRowWidth() - 128);
            this.toggleBtn.setY(top + 8);
            this.toggleBtn.render(graphics, mouseX, mouseY, partialTick);

            this.deleteBtn.setX(left + AeroContentCatalogScreen.this.listWidget.getRowWidth() - 58);
            this.deleteBtn.setY(top + 8);
            this.deleteBtn.render(graphics, mouseX, mouseY, partialTick);
        }
    }
}
