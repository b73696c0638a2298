// Stand-in for the server's API (Paper): a task of the region-threaded schedulers.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
