/*
 * Connects to the MiniPlaceholders plugin, when it is enabled, to fetch its global and
 * per-audience tag resolvers and hand them out for text rendering. initialize must run before
 * resolver returns anything but an empty resolver, and it can be rerun. Both resolvers live in
 * volatile static fields so readers on other threads see the latest values.
 */
package de.telratec.scoreboard;

import java.lang.reflect.Method;
import java.util.logging.Level;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.plugin.java.JavaPlugin;

final class MiniPlaceholderSupport {

  private static volatile TagResolver global;

  private static volatile TagResolver audience;

  private MiniPlaceholderSupport() {

  }

  /**
   * Both resolvers are cleared first, so a rerun without the plugin leaves none. The API is
   * reached by reflection through the plugin's own class loader. Any failure, including a missing
   * class or a pair fetched only halfway, resets both to null and logs a warning.
   */
  static boolean initialize(JavaPlugin plugin) {
    global = null;
    audience = null;
    if (!plugin.getServer().getPluginManager().isPluginEnabled("MiniPlaceholders")) {
      return false;
    }

    try {
      ClassLoader loader = plugin
          .getServer()
          .getPluginManager()
          .getPlugin("MiniPlaceholders")
          .getClass()
          .getClassLoader();
      Class<?> api = Class.forName("io.github.miniplaceholders.api.MiniPlaceholders",
          true, loader);
      Method globalPlaceholders = api.getMethod("globalPlaceholders");
      Method audiencePlaceholders = api.getMethod("audiencePlaceholders");
      global = (TagResolver) globalPlaceholders.invoke(null);
      audience = (TagResolver) audiencePlaceholders.invoke(null);
      plugin.getLogger().info("MiniPlaceholders integration is active.");
      return true;
    } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
      global = null;
      audience = null;
      plugin.getLogger().log(
          Level.WARNING,
          "MiniPlaceholders was found but its API could not be initialized. "
              + "VScoreboard will continue without it.",
          exception
      );
      return false;
    }
  }

  /**
   * Each field is read once so a concurrent initialize cannot change it between the check and its
   * use. Without a global resolver an empty one is returned. The audience resolver is added only
   * when requested and available.
   */
  static TagResolver resolver(boolean includeAudience) {
    TagResolver globalResolver = global;
    TagResolver audienceResolver = audience;
    if (globalResolver == null) {
      return TagResolver.empty();
    }
    return includeAudience && audienceResolver != null
        ? TagResolver.resolver(globalResolver, audienceResolver)
        : globalResolver;
  }

  static boolean active() {
    return global != null && audience != null;
  }
}
