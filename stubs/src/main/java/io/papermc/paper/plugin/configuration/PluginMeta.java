// Stand-in for Paper's type of this name, written from the plugin's own calls; used only to build and run it here.
package io.papermc.paper.plugin.configuration;

import java.util.List;

public interface PluginMeta {
    String getName();

    String getVersion();

    List<String> getAuthors();
}
