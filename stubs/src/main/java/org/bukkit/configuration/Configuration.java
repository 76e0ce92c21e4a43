// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.configuration;

/** A root section; values missing from it are looked up in its defaults. */
public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);

    Configuration getDefaults();
}
