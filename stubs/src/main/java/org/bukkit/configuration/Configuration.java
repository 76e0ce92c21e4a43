// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.configuration;

/** A root section. */
public interface Configuration extends ConfigurationSection {
}
