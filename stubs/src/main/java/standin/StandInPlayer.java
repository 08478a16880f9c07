// Stand-in for a player connected to the server: name, permissions, world, ping, health,
// scoreboard, open inventory and its own entity scheduler; messages it receives are printed.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.scoreboard.Scoreboard;

final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final boolean op;
    private final Set<String> permissions = new HashSet<>();
    final StandInScheduler scheduler;
    volatile World world;
    volatile int ping;
    volatile double health = 20.0;
    volatile boolean online = true;
    private volatile Scoreboard scoreboard;
    volatile StandInInventory openInventory;

    StandInPlayer(StandInServer server, String name, boolean op, World world, Scoreboard scoreboard) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.op = op;
        this.world = world;
        this.scoreboard = scoreboard;
        this.scheduler = new StandInScheduler(server);
    }

    void grant(String permission) { permissions.add(permission); }

    @Override public String getName() { return name; }

    @Override public UUID getUniqueId() { return uuid; }

    /**
     * Ops pass every name and others only granted ones; Paper also applies each permission's
     * default, true or false.
     */
    @Override public boolean hasPermission(String permission) { return op || permissions.contains(permission); }

    @Override public World getWorld() { return world; }

    @Override public EntityScheduler getScheduler() { return scheduler; }

    @Override public boolean isOnline() { return online; }

    @Override public int getPing() { return ping; }

    @Override public double getHealth() { return health; }

    @Override public AttributeInstance getAttribute(Attribute attribute) {
        // Only MAX_HEALTH yields an instance, fixed at 20.0; Paper players have other attributes
        // too.
        return attribute == Attribute.MAX_HEALTH ? () -> 20.0 : null;
    }

    @Override public Scoreboard getScoreboard() { return scoreboard; }

    @Override public void setScoreboard(Scoreboard scoreboard) { this.scoreboard = scoreboard; }

    @Override public void sendMessage(Component message) {
        server.print("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override public InventoryView openInventory(Inventory inventory) {
        StandInInventory opened = (StandInInventory) inventory;
        openInventory = opened;
        opened.print(name);
        return new InventoryView() {};
    }

    /**
     * Only forgets the inventory; Paper also fires an InventoryCloseEvent.
     */
    @Override public void closeInventory() { openInventory = null; }
}
