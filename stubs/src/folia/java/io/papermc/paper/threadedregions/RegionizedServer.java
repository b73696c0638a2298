// Stand-in for the server's API (Folia): only a marker class, on the plug-in class path in --folia mode.
package io.papermc.paper.threadedregions;

public final class RegionizedServer {
    private RegionizedServer() {}
}
