// Stand-in for the server's API: a plug-in the server itself registers and enables (the WorldGuard and GriefPrevention stand-ins).
package standin;

import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public abstract class StandInPlugin implements Plugin {
    private final String name;
    private final Server server;
    private final Logger logger;
    volatile boolean enabled;

    protected StandInPlugin(String name, Server server) {
        this.name = name;
        this.server = server;
        this.logger = Out.logger(name, ((StandInServer) server).out);
    }

    @Override public String getName() { return name; }
    @Override public Server getServer() { return server; }
    @Override public Logger getLogger() { return logger; }
    @Override public boolean isEnabled() { return enabled; }
}
