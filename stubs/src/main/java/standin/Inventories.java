// Stand-in for the server's API: the stand-in server's inventories, views and item meta.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

public final class Inventories {
    private Inventories() {}

    static class Inv implements Inventory {
        final InventoryHolder holder;
        final Component title;
        final List<HumanEntity> viewers = new CopyOnWriteArrayList<>();
        private final ItemStack[] items;

        Inv(InventoryHolder holder, int size, Component title) {
            this.holder = holder;
            this.title = title == null ? Component.text("Chest") : title;
            this.items = new ItemStack[size];
        }

        @Override public InventoryHolder getHolder(boolean useSnapshot) { return holder; }
        @Override public int getSize() { return items.length; }
        @Override public List<HumanEntity> getViewers() { return viewers; }
        @Override public synchronized ItemStack getItem(int slot) { return items[slot]; }

        @Override
        public synchronized ItemStack[] getContents() {
            return Arrays.stream(items).map(i -> i == null ? null : i.clone()).toArray(ItemStack[]::new);
        }

        @Override
        public synchronized void setItem(int slot, ItemStack item) {
            items[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
        }

        @Override public synchronized boolean isEmpty() { return Arrays.stream(items).allMatch(Objects::isNull); }
        @Override public synchronized void clear() { Arrays.fill(items, null); }

        /** Merges into similar stacks first, then fills empty slots; what does not fit comes back by argument index. */
        @Override
        public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
            HashMap<Integer, ItemStack> overflow = new HashMap<>();
            for (int i = 0; i < stacks.length; i++) {
                ItemStack stack = stacks[i];
                // A null stack fails here with NullPointerException, unlike Bukkit, which rejects
                // it with IllegalArgumentException.
                int left = stack.getAmount(), max = stack.getMaxStackSize();
                for (int pass = 0; pass < 2 && left > 0; pass++) {
                    for (int s = 0; s < items.length && left > 0; s++) {
                        if (pass == 0 ? items[s] == null || !items[s].isSimilar(stack) : items[s] != null) continue;
                        if (items[s] == null) {
                            items[s] = stack.clone();
                            items[s].setAmount(0);
                        }
                        int moved = Math.min(left, max - items[s].getAmount());
                        if (moved > 0) {
                            items[s].setAmount(items[s].getAmount() + moved);
                            left -= moved;
                        }
                    }
                }
                if (left > 0) {
                    ItemStack rest = stack.clone();
                    rest.setAmount(left);
                    overflow.put(i, rest);
                }
            }
            return overflow;
        }

        /** The non-empty slots, as "slot: ITEM xN" or "ITEM xN". */
        synchronized List<String> describe(boolean slots) {
            List<String> out = new ArrayList<>();
            for (int s = 0; s < items.length; s++) {
                if (items[s] != null) out.add((slots ? s + ": " : "") + Out.item(items[s]));
            }
            return out;
        }
    }

    static final class PlayerInv extends Inv implements PlayerInventory {
        /**
         * Only 36 slots, unlike Paper's player inventory, which reports 41 by counting the armor
         * and off-hand slots.
         */
        PlayerInv(InventoryHolder owner) { super(owner, 36, Component.text("Inventory")); }
    }

    record View(Inventory top) implements InventoryView {
        @Override public Inventory getTopInventory() { return top; }
    }

    public static final class Meta implements ItemMeta {
        private Component name;
        private List<Component> lore;

        @Override public Component displayName() { return name; }
        @Override public void displayName(Component name) { this.name = name; }
        @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
        @Override public void lore(List<Component> lore) { this.lore = lore == null || lore.isEmpty() ? null : List.copyOf(lore); }

        @Override
        public Meta clone() {
            try {
                return (Meta) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        @Override public boolean equals(Object o) { return o instanceof Meta m && Objects.equals(name, m.name) && Objects.equals(lore, m.lore); }
        @Override public int hashCode() { return Objects.hash(name, lore); }
    }
}
