// Stand-in for the Vault plug-in, written for this project's tests and console.
package standin.plugins;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in named "Vault": whether it is installed is all that matters. Economies are found
 * through the server's ServicesManager.
 */
public class VaultPlugin extends JavaPlugin {

    public VaultPlugin() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
