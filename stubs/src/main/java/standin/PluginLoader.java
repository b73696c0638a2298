// Stand-in for the server's API: loads one plug-in's classes itself (child-first), everything else from the server.
package standin;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.command.PluginCommand;

public final class PluginLoader extends URLClassLoader {
    public final StandInServer server;
    public final String name;
    public final File dataFolder;
    public final Logger logger;
    public final Map<String, PluginCommand> commands = new HashMap<>();
    public volatile boolean enabled;

    PluginLoader(URL[] urls, StandInServer server, String name) {
        super(urls, StandInServer.class.getClassLoader());
        this.server = server;
        this.name = name;
        this.dataFolder = server.runDir.resolve("plugins").resolve(name).toFile();
        this.logger = Out.logger(name, server.out);
    }

    @Override
    protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
        // Looks in the plug-in first and asks the server only on a miss, the reverse of Bukkit's
        // plug-in class loader, which asks its parent first.
        synchronized (getClassLoadingLock(className)) {
            Class<?> c = findLoadedClass(className);
            if (c == null) {
                try {
                    c = findClass(className);
                } catch (ClassNotFoundException notMine) {
                    return getParent().loadClass(className);
                }
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    public URL getResource(String path) {
        URL mine = findResource(path);
        return mine != null ? mine : getParent().getResource(path);
    }
}
