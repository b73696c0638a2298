// Stand-in for the server's API (Bukkit/Paper): equipment slots (hands).
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND }
