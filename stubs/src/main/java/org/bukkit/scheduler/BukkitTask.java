// Stand-in for the server's API (Bukkit/Paper): a task of the Bukkit scheduler.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
