/*
 * Turns one Grant into ItemStacks ready for an inventory. The material name is matched, name and
 * lore are applied once to a prototype stack, and the prototype is then cloned for each slot.
 */
package com.gartatro.worldrumblelite.reward;

import com.gartatro.worldrumblelite.config.Messages;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Builds inventory item stacks from grants. */
public final class ItemStacks {

    private ItemStacks() {}

    /**
     * A Grant as inventory slots, split by the maximum stack size, with MiniMessage name and lore without
     * italics. An unknown or non-item material gives an empty list.
     */
    public static List<ItemStack> of(Grant item) {
        Material material = Material.matchMaterial(item.material());
        if (material == null || !material.isItem() || material.isAir()) {
            return List.of();
        }
        ItemStack proto = new ItemStack(material);
        // Item meta is fetched only when there is a name or lore to set; a null meta leaves the
        // stack plain.
        if (!item.name().isEmpty() || !item.lore().isEmpty()) {
            ItemMeta meta = proto.getItemMeta();
            if (meta != null) {
                if (!item.name().isEmpty()) {
                    meta.displayName(Messages.mini(item.name()).decoration(TextDecoration.ITALIC, false));
                }
                if (!item.lore().isEmpty()) {
                    List<Component> lore = new ArrayList<>();
                    item.lore().forEach(l -> lore.add(Messages.mini(l).decoration(TextDecoration.ITALIC, false)));
                    meta.lore(lore);
                }
                proto.setItemMeta(meta);
            }
        }
        List<ItemStack> out = new ArrayList<>();
        int remaining = item.amount();
        while (remaining > 0) {
            // Cloning the prototype carries its name and lore onto every stack.
            ItemStack stack = proto.clone();
            // With an amount of 130 and a material that stacks to 64, this yields 64, 64 and 2; an
            // amount of 0 or below gives an empty list.
            int n = Math.min(remaining, stack.getMaxStackSize());
            stack.setAmount(n);
            remaining -= n;
            out.add(stack);
        }
        return out;
    }
}
