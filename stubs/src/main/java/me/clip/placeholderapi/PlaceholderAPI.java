// Stand-in for PlaceholderAPI (the PlaceholderAPI entry point), written for this project's tests
// and console.
package me.clip.placeholderapi;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

import standin.plugins.PlaceholderApiPlugin;

public final class PlaceholderAPI {

    private PlaceholderAPI() {
    }

    /**
     * Replaces every {@code %identifier_params%} whose identifier belongs to a registered
     * expansion with what the expansion answers. Unknown identifiers, and placeholders the
     * expansion answers with null, are left as they are. Without an enabled PlaceholderAPI
     * plug-in the text comes back unchanged.
     */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null || text.indexOf('%') < 0) {
            return text;
        }
        Plugin plugin = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        if (!(plugin instanceof PlaceholderApiPlugin placeholderApi) || !plugin.isEnabled()) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        int index = 0;
        while (index < text.length()) {
            int start = text.indexOf('%', index);
            int end = start < 0 ? -1 : text.indexOf('%', start + 1);
            if (end < 0) {
                out.append(text, index, text.length());
                break;
            }
            out.append(text, index, start);
            String value = resolve(placeholderApi, player, text.substring(start + 1, end));
            if (value == null) {
                // Left as it is; the closing '%' may open the next placeholder.
                out.append('%');
                index = start + 1;
            } else {
                out.append(value);
                index = end + 1;
            }
        }
        return out.toString();
    }

    private static String resolve(PlaceholderApiPlugin placeholderApi, OfflinePlayer player, String body) {
        int underscore = body.indexOf('_');
        if (underscore <= 0) {
            return null;
        }
        PlaceholderExpansion expansion =
                placeholderApi.getExpansion(body.substring(0, underscore).toLowerCase(Locale.ROOT));
        return expansion == null ? null : expansion.onRequest(player, body.substring(underscore + 1));
    }
}
