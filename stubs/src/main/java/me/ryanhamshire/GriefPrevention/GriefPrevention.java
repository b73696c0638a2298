// Stand-in for GriefPrevention's API: the stand-in plug-in named GriefPrevention and its data store.
package me.ryanhamshire.GriefPrevention;

import org.bukkit.Server;

public final class GriefPrevention extends standin.StandInPlugin {
    public static GriefPrevention instance;
    public final DataStore dataStore = new DataStore();

    public GriefPrevention(Server server) {
        super("GriefPrevention", server);
        instance = this;
    }
}
