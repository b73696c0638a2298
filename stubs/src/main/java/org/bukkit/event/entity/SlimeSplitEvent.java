// Stand-in for the server's API (Bukkit/Paper): a slime is about to split.
package org.bukkit.event.entity;

import org.bukkit.entity.Slime;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class SlimeSplitEvent extends Event implements Cancellable {
    private final Slime slime;
    private boolean cancelled;

    public SlimeSplitEvent(Slime slime) { this.slime = slime; }

    public Slime getEntity() { return slime; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
