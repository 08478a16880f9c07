/*
 * Carries loaded settings plus errors and warnings; valid requires settings and no errors.
 */
package de.telratec.scoreboard;

import java.util.List;

record ConfigLoadResult(
    PluginSettings settings,
    List<String> errors,
    List<String> warnings
) {
  boolean valid() {
    return settings != null && errors.isEmpty();
  }

}
