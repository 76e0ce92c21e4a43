// Stand-in for the PlaceholderAPI plug-in, written for this project's tests and console.
package standin.plugins;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in named "PlaceholderAPI": holds the registered expansions by identifier (case does
 * not matter). Disabling it drops them all.
 */
public class PlaceholderApiPlugin extends JavaPlugin {

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    public PlaceholderApiPlugin() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
        expansions.clear();
    }

    /**
     * Adds the expansion, replacing one with the same identifier. False when this plug-in is not
     * enabled, the identifier is blank or the expansion refuses (canRegister).
     */
    public boolean register(PlaceholderExpansion expansion) {
        if (!isEnabled() || expansion == null) {
            return false;
        }
        String identifier = expansion.getIdentifier();
        if (identifier == null || identifier.isBlank() || !expansion.canRegister()) {
            return false;
        }
        expansions.put(identifier.toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    /** The expansion registered under this identifier, or null. */
    public PlaceholderExpansion getExpansion(String identifier) {
        return identifier == null ? null : expansions.get(identifier.toLowerCase(Locale.ROOT));
    }
}
