// Stand-in for the server's API (Bukkit/Paper): a command declared in a plugin.yml.
package org.bukkit.command;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, Plugin owner) {
        super(name);
        this.usage = usage;
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) {
            sender.sendMessage(Component.text("Cannot run /" + label + ": " + owner.getName() + " is disabled."));
            return true;
        }
        // Without an executor this fails; Bukkit defaults it to the owning plugin.
        boolean ok = executor != null && executor.onCommand(sender, this, label, args);
        if (!ok && usage != null && !usage.isEmpty()) sender.sendMessage(Component.text(usage.replace("<command>", label)));
        return ok;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Gives an empty list where Bukkit falls back to online player names.
        if (completer == null || !owner.isEnabled()) return List.of();
        List<String> out = completer.onTabComplete(sender, this, alias, args);
        return out == null ? List.of() : out;
    }
}
