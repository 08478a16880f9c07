// Stand-in for Paper's type of this name, written from the plugin's own calls; used only to build and run it here.
package org.bukkit.entity;

import org.bukkit.attribute.Attributable;

public interface LivingEntity extends Entity, Attributable {
    double getHealth();
}
