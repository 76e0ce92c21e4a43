// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** The installed plug-in with this name (enabled or not), or null. */
    Plugin getPlugin(String name);

    boolean isPluginEnabled(String name);

    boolean isPluginEnabled(Plugin plugin);

    void registerEvents(Listener listener, Plugin plugin);

    /** Hands the event to the matching handlers of enabled plug-ins, by priority. */
    void callEvent(Event event);
}
