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

    /** Checks the permission, runs the executor and shows the usage when it returns false. */
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) {
            throw new IllegalStateException("Cannot execute command '" + commandLabel + "' in plugin "
                    + owningPlugin.getDescription().getFullName() + " - plugin is disabled.");
        }
        if (!testPermission(sender)) {
            return true;
        }
        boolean success = executor != null && executor.onCommand(sender, this, commandLabel, args);
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return success;
    }

    /** The tab completer (or an executor that completes too); the default when they give null. */
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> result = null;
        TabCompleter source = completer != null ? completer
                : executor instanceof TabCompleter executorCompleter ? executorCompleter : null;
        if (source != null) {
            result = source.onTabComplete(sender, this, alias, args);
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
