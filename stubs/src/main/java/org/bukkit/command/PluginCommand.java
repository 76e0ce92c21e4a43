// Stand-in for the Paper server API, written for this project's tests and console.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** A command a plug-in declares in its plugin.yml, run by its executor. */
public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    /** Runs the executor. */
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        return executor != null && executor.onCommand(sender, this, commandLabel, args);
    }

    /** The tab completer's list; the default when it gives null. */
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> result = null;
        if (completer != null) {
            result = completer.onTabComplete(sender, this, alias, args);
        }
        return result == null ? super.tabComplete(sender, alias, args) : result;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }
}
