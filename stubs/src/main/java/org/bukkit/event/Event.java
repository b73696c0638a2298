// Stand-in for the server's API (Bukkit/Paper): an event.
package org.bukkit.event;

public abstract class Event {
}
