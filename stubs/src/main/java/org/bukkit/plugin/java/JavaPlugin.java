// Stand-in for the server's API (Bukkit/Paper): a plug-in loaded from a jar or classes folder.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import standin.PluginLoader;

/**
 * Declares no onLoad, getConfig or saveDefaultConfig, which Bukkit's JavaPlugin has.
 */
public abstract class JavaPlugin implements Plugin {
    private final PluginLoader loader;

    protected JavaPlugin() {
        if (!(getClass().getClassLoader() instanceof PluginLoader l)) {
            throw new IllegalStateException("JavaPlugin must be loaded by the server's plug-in class loader");
        }
        loader = l;
    }

    public void onEnable() {}
    public void onDisable() {}

    @Override public final String getName() { return loader.name; }
    @Override public final Server getServer() { return loader.server; }
    @Override public final Logger getLogger() { return loader.logger; }
    @Override public final boolean isEnabled() { return loader.enabled; }
    public final File getDataFolder() { return loader.dataFolder; }
    /**
     * Looks up only the lowercased name in the loader's map, without the plugin-prefixed fallback
     * Bukkit tries.
     */
    public PluginCommand getCommand(String name) { return loader.commands.get(name.toLowerCase(Locale.ROOT)); }

    public InputStream getResource(String path) {
        URL url = loader.findResource(path);
        if (url == null) return null;
        try {
            URLConnection c = url.openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveResource(String path, boolean replace) {
        path = path.replace('\\', '/');
        File out = new File(getDataFolder(), path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The resource '" + path + "' is not in " + getName());
            if (out.exists() && !replace) {
                getLogger().warning("Not saving " + path + ": " + out + " already exists");
                return;
            }
            Files.createDirectories(out.toPath().getParent());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            getLogger().severe("Could not save " + path + " to " + out + ": " + e);
        }
    }
}
