// Stand-in for the server's API (Bukkit/Paper): handler order, first to last.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
