// Stand-in for the PlaceholderAPI plugin: present and enabled, so the plugin hooks into the
// PlaceholderAPI stand-in classes (me.clip.placeholderapi).
package standin;

import org.bukkit.plugin.java.JavaPlugin;

final class PlaceholderApiStandIn extends JavaPlugin {
}
