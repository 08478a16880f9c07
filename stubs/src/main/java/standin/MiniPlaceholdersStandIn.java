// Stand-in for the MiniPlaceholders plugin: registers, through the real MiniPlaceholders API, one
// expansion "standin" with a global tag <standin_online> (players online) and an audience tag
// <standin_name> (the viewing player's name).
package standin;

import io.github.miniplaceholders.api.Expansion;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.Tag;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

final class MiniPlaceholdersStandIn extends JavaPlugin {
    private Expansion expansion;

    @Override public void onEnable() {
        expansion = Expansion.builder("standin")
                .globalPlaceholder("online", (queue, context) -> Tag.selfClosingInserting(Component.text(getServer().getOnlinePlayers().size())))
                .audiencePlaceholder(Player.class, "name", (player, queue, context) -> Tag.selfClosingInserting(Component.text(player.getName())))
                .build();
        expansion.register();
    }

    @Override public void onDisable() {
        expansion.unregister();
    }
}
