// Stand-in for the server's API: a player of the stand-in server; what it receives is printed as "[name] ...".
package standin;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArraySet;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

final class PlayerImpl extends Entities.Base implements Player {
    final String name;
    final String ip;
    volatile boolean op, online = true;
    final Inventories.PlayerInv inventory = new Inventories.PlayerInv(this);
    private final Inventories.View crafting = new Inventories.View(new Inventories.Inv(this, 5, Component.text("Crafting")));
    private volatile Inventories.View view = crafting;
    final Set<BossBar> bars = new CopyOnWriteArraySet<>();

    PlayerImpl(StandInServer server, String name, String ip, boolean op, Location at) {
        super(server, EntityType.PLAYER, uuidOf(name), at);
        this.name = name;
        this.ip = ip;
        this.op = op;
    }

    /** Offline-mode ids: the same name always gets the same UUID. */
    static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void say(String what) { server.out.accept("[" + name + "] " + what); }

    boolean hasOpen() { return view != crafting; }

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isValid() { return online; }
    /**
     * Never dead here, unlike Paper, where a player with no health reports dead until respawning.
     */
    @Override public boolean isDead() { return false; }
    /**
     * Always true, unlike Paper, where a player hidden from another gives false.
     */
    @Override public boolean canSee(Player other) { return true; }
    @Override public boolean hasPermission(String permission) { return server.plugins.permitted(permission, op); }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public InventoryView getOpenInventory() { return view; }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Players cannot be removed; they quit");
    }

    @Override
    public InetSocketAddress getAddress() {
        try {
            // The port is fixed at 25565, unlike Paper, which returns the port the client
            // connected from.
            return new InetSocketAddress(InetAddress.getByName(ip), 25565);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location to, PlayerTeleportEvent.TeleportCause cause) {
        Location target = to.clone();
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        server.scheduler.add(null, t -> {
            if (!online || server.plugins.call(new PlayerTeleportEvent(this, cause)).isCancelled()) {
                done.complete(false);
                return;
            }
            location = target;
            say("teleported to " + Out.pos(target));
            done.complete(true);
        }, null, null, 0, 0);
        return done;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        server.checkMain("opening an inventory");
        closeInventory();
        Inventories.View next = new Inventories.View(inventory);
        if (server.plugins.call(new InventoryOpenEvent(next, this)).isCancelled()) return null;
        view = next;
        inventory.getViewers().add(this);
        String title = inventory instanceof Inventories.Inv i ? Out.plain(i.title) : "?";
        say("opened inventory: " + title + " (" + inventory.getSize() + " slots)");
        return next;
    }

    @Override
    public void closeInventory() {
        server.checkMain("closing an inventory");
        Inventories.View open = view;
        if (open == crafting) return;
        view = crafting;
        open.top().getViewers().remove(this);
        server.plugins.call(new InventoryCloseEvent(open, this));
        say("closed inventory");
    }

    // ---- what the player receives

    @Override public void sendMessage(Component message) { say("chat: " + Out.plain(message)); }
    @Override public void sendActionBar(Component message) { say("actionbar: " + Out.plain(message)); }
    @Override public void showTitle(Title title) { say("title: " + Out.plain(title.title()) + " | " + Out.plain(title.subtitle())); }
    @Override public void playSound(Sound sound, Sound.Emitter emitter) { say("sound: " + sound.name().asString()); }

    @Override
    public void showBossBar(BossBar bar) {
        if (bars.add(bar)) say("bossbar shown: " + Out.plain(bar.name()));
    }

    @Override
    public void hideBossBar(BossBar bar) {
        if (bars.remove(bar)) say("bossbar hidden: " + Out.plain(bar.name()));
    }

    List<String> lookLines() {
        Location at = location;
        String open = hasOpen() && view.top() instanceof Inventories.Inv i
                ? Out.plain(i.title) + " (" + i.getSize() + " slots) " + String.join(", ", i.describe(true)) : "nothing";
        List<String> out = new java.util.ArrayList<>(List.of(
                "at " + Out.pos(at) + " yaw " + Out.num(at.getYaw()) + " pitch " + Out.num(at.getPitch()),
                "inventory: " + (inventory.isEmpty() ? "empty" : String.join(", ", inventory.describe(false))),
                "open: " + open.strip()));
        for (BossBar b : bars) out.add("bossbar: " + Out.plain(b.name()) + " (" + Out.num(b.progress()) + ")");
        return out;
    }
}
