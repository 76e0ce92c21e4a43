// Stand-in for PlaceholderAPI (PlaceholderExpansion), written for this project's tests and console.
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

import standin.plugins.PlaceholderApiPlugin;

/**
 * A set of placeholders {@code %identifier_params%}, answered by {@link #onRequest}. Registered
 * with the "PlaceholderAPI" plug-in through {@link #register()}.
 */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    /**
     * The value for {@code params} (the text after {@code identifier_}); null when the
     * placeholder is unknown, which leaves it as it is in the text.
     */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Adds this expansion to PlaceholderAPI; false when PlaceholderAPI is absent or disabled. */
    public boolean register() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        if (!(plugin instanceof PlaceholderApiPlugin placeholderApi) || !plugin.isEnabled()) {
            return false;
        }
        return placeholderApi.register(this);
    }
}
