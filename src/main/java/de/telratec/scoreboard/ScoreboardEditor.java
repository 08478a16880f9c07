/*
 * Runs a chest-inventory editor for scoreboards.yml, driven by clicks and chat input. open,
 * openBoards, openBoard, openPage and openConfirmation each build a screen whose EditorHolder
 * records the view and the ids involved, and onClick dispatches on that view and the clicked slot.
 * Actions that need typed text store a Prompt per player and close the inventory; onChat consumes
 * the prompt, applies it and reopens the matching screen. Every change goes through mutate, which
 * edits a fresh copy of the file, validates it, backs up the old file, replaces the file and
 * reloads the plugin. Screens always read plugin.currentSettings(), so they show the state after
 * that reload.
 */
package de.telratec.scoreboard;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

final class ScoreboardEditor implements Listener {
    /**
     * Includes milliseconds, so two saves within the same second still get distinct backup names.
     */
    private static final DateTimeFormatter BACKUP_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");
    private final VScoreboardPlugin plugin;
    /**
     * At most one pending chat prompt per player, keyed by UUID; a new prompt replaces an older
     * one. The map is concurrent because onChat reads it from the async chat thread while clicks
     * write it.
     */
    private final Map<UUID, Prompt> prompts = new ConcurrentHashMap<>();

    ScoreboardEditor(VScoreboardPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Board ids are matched by lower-casing the argument; a null or unknown id falls back to the
     * list of all boards.
     */
    void open(Player player, String scoreboardId) {
        if (scoreboardId != null && plugin.currentSettings().boards().containsKey(scoreboardId.toLowerCase(Locale.ROOT))) {
            openBoard(player, scoreboardId.toLowerCase(Locale.ROOT));
        } else {
            openBoards(player);
        }
    }

    /**
     * Dropping the prompts means later chat messages from those players pass through normally.
     */
    void close() { prompts.clear(); }

    private void openBoards(Player player) {
        // The holder is created first and given the inventory afterwards, because createInventory
        // needs the holder; onClick recognises editor screens only by this holder type.
        EditorHolder holder = new EditorHolder(View.BOARDS, null, null);
        Inventory inventory = Bukkit.createInventory(holder, 54, Component.text("VScoreboard Editor"));
        holder.inventory = inventory;

        // Boards fill slots 0–44 in map order, so at most 45 are shown and the bottom row stays
        // free for controls. onClick turns a slot back into a board through keySet() of the same
        // map, whose order matches values().
        int slot = 0;
        for (BoardDefinition board : plugin.currentSettings().boards().values()) {
            if (slot >= 45) {
                break;
            }
            inventory.setItem(slot++, item(Material.MAP, "<aqua><bold>" + board.id(), List.of("<gray>Pages: <white>" + board.pages().size(), "<yellow>Left-click: edit", "<red>Right-click: delete")));
        }
        inventory.setItem(49, item(Material.LIME_DYE, "<green><bold>Create scoreboard", List.of("<gray>Enter its ID in chat")));
        player.openInventory(inventory);
    }

    private void openBoard(Player player, String boardId) {
        BoardDefinition board = plugin.currentSettings().boards().get(boardId);
        // The board may have vanished after a reload, for example after deletion, so the editor
        // falls back to the list.
        if (board == null) {
            openBoards(player);
            return;
        }
        EditorHolder holder = new EditorHolder(View.BOARD, boardId, null);
        Inventory inventory = Bukkit.createInventory(holder, 54, Component.text("Edit: " + boardId));
        holder.inventory = inventory;

        inventory.setItem(0, item(Material.NAME_TAG, "<aqua><bold>Edit title", List.of(board.title().text(), "<yellow>Click, then type the new title in chat")));
        boolean hidden = board.scoreNumbers() == ScoreNumberMode.HIDDEN;
        inventory.setItem(1, item(hidden ? Material.GRAY_DYE : Material.GLOWSTONE_DUST, "<aqua><bold>Score numbers: " + (hidden ? "<red>hidden" : "<green>shown"), List.of("<gray>Click to " + (hidden ? "show" : "hide") + " all right-side numbers", "<dark_gray>Configured values are never deleted")));

        // Pages occupy slots 9–44, so at most 36 are shown; onClick maps slot 9 to page index 0,
        // slot 10 to index 1, and so on.
        int slot = 9;
        for (PageDefinition page : board.pages()) {
            if (slot >= 45) break;
            inventory.setItem(slot++, item(Material.PAPER, "<white><bold>" + page.id(), List.of("<gray>Lines: <white>" + page.lines().size(), "<yellow>Left-click: edit and preview", "<red>Right-click: delete")));
        }
        inventory.setItem(48, item(Material.LIME_DYE, "<green><bold>Create page", List.of("<gray>Enter its ID in chat")));
        inventory.setItem(49, item(Material.ARROW, "<yellow>Back", List.of("<gray>All scoreboards")));
        inventory.setItem(53, item(Material.BARRIER, "<red><bold>Delete scoreboard", List.of("<gray>A confirmation screen will open")));
        player.openInventory(inventory);
        plugin.showTemporary(player, boardId, null, 0L);
    }

    private void openPage(Player player, String boardId, String pageId) {
        BoardDefinition board = plugin.currentSettings().boards().get(boardId);
        // Page ids are matched exactly here, without lower-casing. A missing board or page sends
        // the player one level up.
        PageDefinition page = board == null ? null : board.pages().stream().filter(candidate -> candidate.id().equals(pageId)).findFirst().orElse(null);
        if (page == null) {
            openBoard(player, boardId);
            return;
        }
        EditorHolder holder = new EditorHolder(View.PAGE, boardId, pageId);
        Inventory inventory = Bukkit.createInventory(holder, 54, Component.text("Edit: " + boardId + "/" + pageId));
        holder.inventory = inventory;

        // Line i sits in slot i, so the click handler can use the slot directly as the list index.
        for (int index = 0; index < Math.min(45, page.lines().size()); index++) {
            LineDefinition line = page.lines().get(index);
            inventory.setItem(index, item(Material.WRITABLE_BOOK, "<white>Line " + (index + 1), List.of(line.text(), "<gray>Score: <white>" + (line.score() == null ? "hidden" : line.score()), "<yellow>Left: text <dark_gray>| <yellow>Shift-left: score <dark_gray>| <red>Right: delete")));
        }
        // The Add button appears only below 15 lines, and onClick checks the same limit again
        // before adding.
        if (page.lines().size() < 15) {
            inventory.setItem(49, item(Material.LIME_DYE, "<green><bold>Add line", List.of("<gray>Adds a new line and opens chat input")));
        }
        inventory.setItem(45, item(Material.ARROW, "<yellow>Back", List.of("<gray>Pages")));
        inventory.setItem(53, item(Material.BARRIER, "<red><bold>Delete page", List.of("<gray>A confirmation screen will open")));
        player.openInventory(inventory);
        plugin.showTemporary(player, boardId, pageId, 0L);
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof EditorHolder holder)) {
            return;
        }
        // Every click on an editor screen is cancelled so no item can be taken, even when the
        // clicker is not a player.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        int slot = event.getRawSlot();
        // Raw slots at or beyond the top inventory's size belong to the player's own inventory and
        // are ignored.
        if (slot < 0 || slot >= event.getInventory().getSize()) {
            return;
        }

        switch (holder.view) {
            case BOARDS -> {
                // Rebuilt from the same map in the same order as openBoards, so slot 2 resolves to
                // the third board id.
                List<String> ids = new ArrayList<>(plugin.currentSettings().boards().keySet());
                if (slot == 49) {
                    prompt(player, new Prompt(null, null, -1, Field.CREATE_BOARD));
                } else if (slot < Math.min(45, ids.size())) {
                    if (event.isRightClick()) {
                        openConfirmation(player, View.CONFIRM_BOARD, ids.get(slot), null);
                    } else {
                        openBoard(player, ids.get(slot));
                    }
                }
            }
            case BOARD -> {
                BoardDefinition board = plugin.currentSettings().boards().get(holder.boardId);
                if (slot == 49) {
                    openBoards(player);
                } else if (slot == 0) {
                    prompt(player, new Prompt(holder.boardId, null, -1, Field.TITLE));
                } else if (slot == 1 && board != null) {
                    // The new value is the opposite of the current mode: a board that hides
                    // numbers gets score-numbers true, so true means the numbers are shown.
                    boolean show = board.scoreNumbers() == ScoreNumberMode.HIDDEN;
                    if (mutate(player, yaml -> yaml.set("scoreboards." + holder.boardId + ".score-numbers", show))) {
                        openBoard(player, holder.boardId);
                    }
                } else if (slot == 48) {
                    prompt(player, new Prompt(holder.boardId, null, -1, Field.CREATE_PAGE));
                } else if (slot == 53) {
                    openConfirmation(player, View.CONFIRM_BOARD, holder.boardId, null);
                } else if (board != null && slot >= 9 && slot - 9 < board.pages().size()) {
                    String pageId = board.pages().get(slot - 9).id();
                    if (event.isRightClick()) {
                        openConfirmation(player, View.CONFIRM_PAGE, holder.boardId, pageId);
                    } else {
                        openPage(player, holder.boardId, pageId);
                    }
                }
            }
            case PAGE -> {
                BoardDefinition board = plugin.currentSettings().boards().get(holder.boardId);
                // The page is looked up again from current settings, because it may have changed
                // since the screen opened.
                PageDefinition page = board == null ? null : board.pages().stream().filter(candidate -> candidate.id().equals(holder.pageId)).findFirst().orElse(null);
                if (slot == 45) {
                    openBoard(player, holder.boardId);
                } else if (slot == 53) {
                    openConfirmation(player, View.CONFIRM_PAGE, holder.boardId, holder.pageId);
                } else if (slot == 49 && page != null && page.lines().size() < 15) {
                    // A placeholder line is appended, then the player is prompted to type its
                    // text. page was read before the mutation, so its old size is the index of the
                    // new line: with 3 lines the new one is at index 3.
                    if (mutate(player, yaml -> lines(yaml, holder).add("<gray>New line"))) {
                        prompt(player, new Prompt(holder.boardId, holder.pageId, page.lines().size(), Field.TEXT));
                    }
                } else if (page != null && slot < page.lines().size()) {
                    if (event.isRightClick()) {
                        // Removes by slot, which equals the line index in the YAML list, then
                        // redraws the page.
                        if (mutate(player, yaml -> lines(yaml, holder).remove(slot))) openPage(player, holder.boardId, holder.pageId);
                    } else {
                        prompt(player, new Prompt(holder.boardId, holder.pageId, slot, event.isShiftClick() ? Field.SCORE : Field.TEXT));
                    }
                }
            }
            case CONFIRM_BOARD -> {
                // Setting a path to null removes the whole section from the YAML. Slot 15 cancels
                // and returns to the screen the deletion came from.
                if (slot == 11 && mutate(player, yaml -> yaml.set("scoreboards." + holder.boardId, null))) openBoards(player);
                else if (slot == 15) openBoard(player, holder.boardId);
            }
            case CONFIRM_PAGE -> {
                if (slot == 11 && mutate(player, yaml -> yaml.set("scoreboards." + holder.boardId + ".pages." + holder.pageId, null))) openBoard(player, holder.boardId);
                else if (slot == 15) openPage(player, holder.boardId, holder.pageId);
            }
        }
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        // remove() both fetches and clears the prompt, so exactly one chat message is consumed per
        // prompt.
        Prompt prompt = prompts.remove(event.getPlayer().getUniqueId());
        if (prompt == null) return;
        // Cancelling keeps the typed answer out of public chat.
        event.setCancelled(true);
        String value = PlainTextComponentSerializer.plainText().serialize(event.message());
        // The work runs on the player's own scheduler, one tick later, because inventories and
        // file changes must not run on the async chat thread. With a null retired callback,
        // nothing runs if the player has left.
        event.getPlayer().getScheduler().execute(plugin, () -> {
            Player player = event.getPlayer();
            // Compared against the untrimmed text, case-insensitively, so "Cancel" aborts but "
            // cancel" does not.
            if (value.equalsIgnoreCase("cancel")) {
                reopen(player, prompt);
                return;
            }
            // The trimmed, lower-cased form is only used as an id; title, text and score prompts
            // keep the raw input.
            String id = value.trim().toLowerCase(Locale.ROOT);
            if ((prompt.field == Field.CREATE_BOARD || prompt.field == Field.CREATE_PAGE) && !validId(id)) {
                player.sendMessage(LegacyMiniMessage.mm("<red>Use only letters, numbers, underscores or dashes.", player));
                reopen(player, prompt);
                return;
            }
            // A duplicate board id is rejected before saving, and the player goes back to the
            // board list.
            if (prompt.field == Field.CREATE_BOARD && plugin.currentSettings().boards().containsKey(id)) {
                player.sendMessage(LegacyMiniMessage.mm("<red>A scoreboard with that ID already exists.", player));
                openBoards(player);
                return;
            }
            if (prompt.field == Field.CREATE_PAGE) {
                BoardDefinition board = plugin.currentSettings().boards().get(prompt.boardId);
                if (board != null && board.pages().stream().anyMatch(page -> page.id().equals(id))) {
                    player.sendMessage(LegacyMiniMessage.mm("<red>A page with that ID already exists.", player));
                    openBoard(player, prompt.boardId);
                    return;
                }
            }
            // applyPrompt gets the raw value and normalises ids itself. After a successful save,
            // new boards and pages open directly, and other prompts return to their screen.
            if (mutate(player, yaml -> applyPrompt(yaml, prompt, value))) {
                if (prompt.field == Field.CREATE_BOARD) openBoard(player, id);
                else if (prompt.field == Field.CREATE_PAGE) openPage(player, prompt.boardId, id);
                else reopen(player, prompt);
            }
        }, null, 1L);
    }

    private void prompt(Player player, Prompt prompt) {
        prompts.put(player.getUniqueId(), prompt);
        // Closing the inventory lets the player type in chat. Other fields are named in lower
        // case, so SCORE asks for the "score".
        player.closeInventory();
        String subject = switch (prompt.field) {
            case CREATE_BOARD -> "scoreboard ID";
            case CREATE_PAGE -> "page ID";
            default -> prompt.field.name().toLowerCase(Locale.ROOT);
        };
        player.sendMessage(LegacyMiniMessage.mm("<yellow>Type the new " + subject + " in chat, or type <white>cancel</white>.", player));
    }

    private void reopen(Player player, Prompt prompt) {
        // Title and create-page prompts have no pageId and return to the board screen; line
        // prompts return to their page.
        if (prompt.field == Field.CREATE_BOARD) openBoards(player);
        else if (prompt.pageId == null) openBoard(player, prompt.boardId);
        else openPage(player, prompt.boardId, prompt.pageId);
    }

    /**
     * Writes one prompt answer into the loaded YAML. Creating a board or page writes a default
     * structure, a title replaces text, and a line edit rewrites one entry of the page's lines
     * list.
     */
    private void applyPrompt(YamlConfiguration yaml, Prompt prompt, String value) {
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if (prompt.field == Field.CREATE_BOARD) {
            String path = "scoreboards." + normalized;
            // An id that already exists in the file is left untouched, so an existing board or
            // page is never overwritten.
            if (yaml.contains(path)) return;
            yaml.set(path + ".title", "<aqua><bold>" + normalized + "</bold>");
            yaml.set(path + ".display-condition", "false");
            yaml.set(path + ".selectable", true);
            yaml.set(path + ".score-numbers", false);
            yaml.set(path + ".pages.default.duration-seconds", 0);
            yaml.set(path + ".pages.default.lines", List.of("<gray>New scoreboard"));
            return;
        }
        if (prompt.field == Field.CREATE_PAGE) {
            String path = "scoreboards." + prompt.boardId + ".pages." + normalized;
            if (yaml.contains(path)) return;
            yaml.set(path + ".duration-seconds", 0);
            yaml.set(path + ".lines", List.of("<gray>New page"));
            return;
        }
        if (prompt.field == Field.TITLE) {
            String path = "scoreboards." + prompt.boardId + ".title";
            // A title may be a plain string or a section with a text key; in the section form,
            // only text is replaced and the other title keys stay.
            if (yaml.isConfigurationSection(path)) yaml.set(path + ".text", value);
            else yaml.set(path, value);
            return;
        }
        // A throwaway holder, created only so lines() can build the page path.
        EditorHolder holder = new EditorHolder(View.PAGE, prompt.boardId, prompt.pageId);
        List<Object> list = lines(yaml, holder);
        // If the line was removed in the meantime, nothing is changed, but mutate still validates
        // and saves the file.
        if (prompt.index < 0 || prompt.index >= list.size()) return;
        Object existing = list.get(prompt.index);
        // A plain string line stays a plain string when only its text is edited.
        if (prompt.field == Field.TEXT && existing instanceof String) {
            list.set(prompt.index, value);
            return;
        }
        // Other edits turn the entry into a map, and a string line becomes {text: old}. For
        // example, line "<gray>Hi" with score input "5" becomes text "<gray>Hi", score "5"; a
        // blank input or "hidden" removes the score key.
        Map<String, Object> map = existing instanceof Map<?, ?> raw ? stringMap(raw) : new LinkedHashMap<>();
        if (!(existing instanceof Map)) map.put("text", String.valueOf(existing));
        if (prompt.field == Field.TEXT) {
            map.put("text", value);
        } else if (value.isBlank() || value.equalsIgnoreCase("hidden")) {
            map.remove("score");
        } else {
            map.put("score", value);
        }
        list.set(prompt.index, map);
    }

    private void openConfirmation(Player player, View view, String boardId, String pageId) {
        // The view chosen here, CONFIRM_BOARD or CONFIRM_PAGE, tells onClick what slot 11 deletes.
        EditorHolder holder = new EditorHolder(view, boardId, pageId);
        Inventory inventory = Bukkit.createInventory(holder, 27, Component.text("Confirm deletion"));
        holder.inventory = inventory;
        inventory.setItem(11, item(Material.RED_CONCRETE, "<red><bold>Delete permanently", List.of("<gray>Editor backup will be created first")));
        inventory.setItem(15, item(Material.LIME_CONCRETE, "<green><bold>Cancel", List.of("<gray>Keep everything")));
        player.openInventory(inventory);
    }

    /**
     * 1 to 48 characters from a–z, 0–9, underscore and dash. A dot would split the config path.
     * Input is lower-cased first, so upper case typed in chat passes.
     */
    private static boolean validId(String id) {
        // 1 to 48 characters from a–z, 0–9, underscore and dash. A dot would split the config
        // path. Input is lower-cased first, so upper case typed in chat passes.
        return !id.isBlank() && id.length() <= 48 && id.matches("[a-z0-9_-]+");
    }

    private List<Object> lines(YamlConfiguration yaml, EditorHolder holder) {
        String path = "scoreboards." + holder.boardId + ".pages." + holder.pageId + ".lines";
        // Copies the list into a mutable one and sets it back into the YAML, so changes to the
        // returned list are what gets saved. A missing path yields an empty list, which is also
        // written back.
        List<?> existing = yaml.getList(path, new ArrayList<>());
        List<Object> mutable = new ArrayList<>(existing);
        yaml.set(path, mutable);
        return mutable;
    }

    private boolean mutate(Player player, Mutation mutation) {
        // Reads the file from disk, not from memory, so edits made to the file by hand survive.
        // The backup happens only after validation passes. The file is written to a temp file and
        // then moved over the original, so it is never left half-written. Returns true only after
        // a save and reload; load, save and move failures are reported to the player and return
        // false.
        File file = new File(plugin.getDataFolder(), "scoreboards.yml");
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
            mutation.apply(yaml);
            ConfigLoadResult validation = plugin.validateScoreboards(yaml);
            if (!validation.valid()) {
                // On rejection, nothing on disk changes and only the first validation error is
                // shown.
                player.sendMessage(LegacyMiniMessage.mm("<red>Change rejected: <white>" + validation.errors().getFirst(), player));
                return false;
            }
            backup(file);
            File temp = new File(plugin.getDataFolder(), "scoreboards.yml.editor-temp");
            yaml.save(temp);
            moveReplacing(temp, file);
            plugin.reloadFromDisk(player);
            return true;
        } catch (IOException | InvalidConfigurationException exception) {
            player.sendMessage(LegacyMiniMessage.mm("<red>Could not save scoreboards.yml: <white>" + exception.getMessage(), player));
            return false;
        }
    }

    private void backup(File source) throws IOException {
        File directory = new File(plugin.getDataFolder(), "backups");
        Files.createDirectories(directory.toPath());
        File backup = new File(directory, "scoreboards-editor-" + LocalDateTime.now().format(BACKUP_TIME) + ".yml");
        // COPY_ATTRIBUTES gives each backup the source file's modification time, which the pruning
        // sort below relies on.
        Files.copy(source.toPath(), backup.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        File[] files = directory.listFiles((ignored, name) -> name.startsWith("scoreboards-editor-") && name.endsWith(".yml"));
        if (files == null) {
            return;
        }
        List<File> sorted = new ArrayList<>(List.of(files));
        // Newest first, then everything past backupLimit is deleted. With a limit of 10 and 12
        // backups, indices 10 and 11, the two oldest, are removed.
        sorted.sort(Comparator.comparingLong(File::lastModified).reversed());
        for (int index = plugin.currentSettings().editor().backupLimit(); index < sorted.size(); index++) {
            Files.deleteIfExists(sorted.get(index).toPath());
        }
    }

    private static void moveReplacing(File source, File target) throws IOException {
        try {
            // Tries an atomic replace first, and falls back to a plain replace when the file
            // system refuses an atomic move.
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ignored) {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static Map<String, Object> stringMap(Map<?, ?> source) {
        Map<String, Object> result = new LinkedHashMap<>();
        // YAML maps may use non-string keys, so keys are turned into strings; LinkedHashMap keeps
        // their order.
        source.forEach((key, value) -> result.put(String.valueOf(key), value));
        return result;
    }

    private static ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Both the name and every lore line are parsed as markup by LegacyMiniMessage.mm.
        meta.displayName(LegacyMiniMessage.mm(name));
        meta.lore(lore.stream().map(LegacyMiniMessage::mm).toList());
        item.setItemMeta(meta);
        return item;
    }

    private enum View { BOARDS, BOARD, PAGE, CONFIRM_BOARD, CONFIRM_PAGE }
    private enum Field { TITLE, TEXT, SCORE, CREATE_BOARD, CREATE_PAGE }
    /**
     * index is -1 for prompts that do not target a single line.
     */
    private record Prompt(String boardId, String pageId, int index, Field field) {}
    @FunctionalInterface private interface Mutation { void apply(YamlConfiguration yaml); }

    /**
     * Marks an inventory as an editor screen and carries the view and the ids that onClick needs;
     * inventory is assigned right after creation.
     */
    private static final class EditorHolder implements InventoryHolder {
        private final View view;
        private final String boardId;
        private final String pageId;
        private Inventory inventory;
        private EditorHolder(View view, String boardId, String pageId) { this.view = view; this.boardId = boardId; this.pageId = pageId; }
        @Override public Inventory getInventory() { return inventory; }
    }
}
