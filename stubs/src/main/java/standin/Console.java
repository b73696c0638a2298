// Stand-in for the server's API: the stand-in server's console, as a command sender and as the reader of console lines.
package standin;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Collectors;
import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.GriefPrevention;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

final class Console implements ConsoleCommandSender {
    private static final Map<String, String> USAGE = Map.ofEntries(
            Map.entry("join", "join <name> [ip] [op]"), Map.entry("quit", "quit <name>"), Map.entry("op", "op <name>"),
            Map.entry("move", "move <name> <x> <y> <z> [world] [yaw]"), Map.entry("as", "as <name> <command line>"),
            Map.entry("tab", "tab <name|console> <command line>"), Map.entry("sneak", "sneak <name>"),
            Map.entry("click", "click <name> <entity uuid>"), Map.entry("take", "take <name> <slot>"),
            Map.entry("put", "put <name> <slot>"), Map.entry("close", "close <name>"), Map.entry("kill", "kill <entity uuid>"),
            Map.entry("look", "look <name>"), Map.entry("entities", "entities [world]"), Map.entry("wait", "wait <seconds>"),
            Map.entry("region", "region <id> <world> <x1> <z1> <x2> <z2>"),
            Map.entry("claim", "claim <world> <x1> <z1> <x2> <z2>"), Map.entry("stop", "stop"));

    /** A console line that cannot be carried out; its message is printed as "[console] message". */
    private static final class Problem extends RuntimeException {
        Problem(String message) { super(message); }
    }

    private final StandInServer s;

    Console(StandInServer server) { this.s = server; }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public void sendMessage(Component message) { s.out.accept(Out.plain(message)); }

    void run(String line) {
        String text = line.stripLeading();
        if (text.isBlank() || text.startsWith("#")) return;
        // Split after stripping, since leading whitespace would give an empty first word.
        String[] w = text.strip().split("\\s+");
        String word = w[0].toLowerCase(Locale.ROOT);
        try {
            if (word.equals("wait")) {
                // For "wait 1.5" this sleeps 1500 ms and holds back later lines; a bad number
                // lands in the usage branch, as NumberFormatException is an
                // IllegalArgumentException.
                Thread.sleep(Math.round(Double.parseDouble(w[1]) * 1000));
            } else if (word.equals("stop")) {
                s.stop();
            } else {
                s.onMain(() -> line(word, text, w));
            }
        } catch (Problem p) {
            s.out.accept("[console] " + p.getMessage());
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            s.out.accept("[console] usage: " + USAGE.getOrDefault(word, word));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            Out.log(s.out, Level.SEVERE, null, "The console line '" + text.strip() + "' failed", e);
        }
    }

    private void line(String word, String text, String[] w) {
        switch (word) {
            case "join" -> join(w);
            case "quit" -> quit(player(w[1]));
            case "op" -> {
                PlayerImpl p = player(w[1]);
                p.op = true;
                say(p, "is now an operator");
            }
            case "move" -> move(w);
            case "as" -> dispatch(player(w[1]), rest(text, 2));
            case "tab" -> tab(w[1].equalsIgnoreCase("console") ? this : player(w[1]), rest(text, 2));
            case "sneak" -> s.plugins.call(new PlayerToggleSneakEvent(player(w[1]), true));
            case "click" -> {
                PlayerImpl p = player(w[1]);
                Entities.Base e = entity(w[2]);
                Location a = p.getLocation(), b = e.getLocation();
                // The server only takes clicks on entities within reach.
                if (a.getWorld() != b.getWorld() || Math.pow(a.getX() - b.getX(), 2) + Math.pow(a.getY() - b.getY(), 2) + Math.pow(a.getZ() - b.getZ(), 2) > 36) throw new Problem(p.name + " is too far away to click that");
                // With 36 as six squared, an offset of 3, 4, 5 gives 9+16+25 = 50 and is refused,
                // while 3, 0, 4 gives 25 and both interact events fire.
                s.plugins.call(new PlayerInteractEntityEvent(p, e, EquipmentSlot.HAND));
                s.plugins.call(new PlayerInteractAtEntityEvent(p, e, EquipmentSlot.HAND));
            }
            case "take", "put" -> click(player(w[1]), Integer.parseInt(w[2]), word.equals("take"));
            case "close" -> {
                PlayerImpl p = player(w[1]);
                if (!p.hasOpen()) throw new Problem(p.name + " has no inventory open");
                p.closeInventory();
            }
            case "kill" -> kill(entity(w[1]));
            case "look" -> {
                PlayerImpl p = player(w[1]);
                p.lookLines().forEach(l -> s.out.accept("[look] " + p.name + " " + l));
            }
            case "entities" -> entities(w.length > 1 ? w[1] : null);
            case "region" -> region(w);
            case "claim" -> claim(w);
            default -> {
                if (!s.plugins.commands.containsKey(word)) {
                    throw new Problem("unknown line '" + w[0] + "'; lines are " + String.join(", ", USAGE.keySet().stream().sorted().toList())
                            + " or a plug-in command");
                }
                dispatch(this, text);
            }
        }
    }

    private PlayerImpl player(String name) {
        PlayerImpl p = (PlayerImpl) s.getPlayerExact(name);
        if (p == null) throw new Problem("no player named " + name + " is online");
        return p;
    }

    private Entities.Base entity(String id) {
        Entities.Base e = s.entity(UUID.fromString(id));
        if (e == null) throw new Problem("no entity " + id);
        return e;
    }

    private void say(PlayerImpl p, String what) { s.out.accept("[" + p.name + "] " + what); }

    /** The text after the first n words, trailing spaces kept. */
    private static String rest(String text, int n) {
        // For "as Alex  /home set" with n 2, this skips "as", "Alex" and the spaces and returns
        // "/home set"; only spaces separate words.
        int i = 0;
        for (int k = 0; k < n; k++) {
            while (i < text.length() && text.charAt(i) == ' ') i++;
            while (i < text.length() && text.charAt(i) != ' ') i++;
        }
        while (i < text.length() && text.charAt(i) == ' ') i++;
        return text.substring(i);
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String c = commandLine.strip();
        if (c.startsWith("/")) c = c.substring(1);
        String[] parts = c.split(" +");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = s.plugins.commands.get(label);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + label));
            return;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable e) {
            Out.log(s.out, Level.SEVERE, command.getPlugin().getName(), "Unhandled exception running '" + c + "'", e);
            sender.sendMessage(Component.text("An internal error occurred while running this command."));
        }
    }

    private void tab(CommandSender sender, String commandLine) {
        String c = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        // The -1 limit keeps a trailing empty word, so "home " passes the arguments [""] to
        // tabComplete.
        String[] parts = c.split(" ", -1);
        PluginCommand command = s.plugins.commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) throw new Problem("unknown command: " + parts[0]);
        List<String> got;
        try {
            got = command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable e) {
            Out.log(s.out, Level.SEVERE, command.getPlugin().getName(), "Unhandled exception completing '" + c + "'", e);
            got = List.of();
        }
        s.out.accept("[tab]" + (got.isEmpty() ? "" : " " + String.join(", ", got)));
    }

    private void join(String[] w) {
        String name = w[1], ip = "127.0.0.1";
        boolean op = false;
        for (int i = 2; i < w.length; i++) {
            if (w[i].equalsIgnoreCase("op")) op = true;
            else ip = w[i];
        }
        if (!name.matches("[A-Za-z0-9_]{1,16}")) throw new Problem("'" + name + "' is not a player name");
        if (!ip.matches("\\d{1,3}(\\.\\d{1,3}){3}") && !ip.matches("[0-9a-fA-F:]*:[0-9a-fA-F:.]*")) {
            throw new Problem("'" + ip + "' is not an IP address");
        }
        if (s.getPlayerExact(name) != null) throw new Problem(name + " is already online");
        PlayerImpl p = new PlayerImpl(s, name, ip, op, s.worlds.get("world").getSpawnLocation());
        s.players.put(p.id, p);
        say(p, "joined from " + ip + (op ? " as operator" : ""));
        s.plugins.call(new PlayerJoinEvent(p));
    }

    private void quit(PlayerImpl p) {
        // The quit event fires while the player is still listed and online; only afterwards is the
        // player removed and marked offline.
        p.closeInventory();
        s.plugins.call(new PlayerQuitEvent(p));
        s.players.remove(p.id);
        p.online = false;
        p.bars.clear();
        say(p, "left");
    }

    private void move(String[] w) {
        PlayerImpl p = player(w[1]);
        WorldImpl world = w.length > 5 ? s.worlds.get(w[5]) : p.world();
        if (world == null) throw new Problem("no world " + w[5]);
        float yaw = w.length > 6 ? Float.parseFloat(w[6]) : p.location.getYaw();
        p.location = new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]),
                yaw, p.location.getPitch());
        say(p, "moved to " + Out.pos(p.location) + " yaw " + Out.num(yaw));
    }

    /** A click on a slot of the player's open top inventory, taking it all or placing the first own stack. */
    private void click(PlayerImpl p, int slot, boolean take) {
        Inventory top = p.getOpenInventory().getTopInventory();
        if (slot < 0 || slot >= top.getSize()) throw new Problem("slot " + slot + " is outside the open inventory (" + top.getSize() + " slots)");
        InventoryAction action = take ? InventoryAction.PICKUP_ALL : InventoryAction.PLACE_ALL;
        if (s.plugins.call(new InventoryClickEvent(p.getOpenInventory(), top, action)).isCancelled()) {
            say(p, "click cancelled");
            return;
        }
        if (take) {
            // With 64 items in the slot and room for 40, addItem leaves 24, which go back into the
            // slot, and the line reads "took" 40 with "(24 did not fit)".
            ItemStack it = top.getItem(slot);
            if (it == null) {
                say(p, "took nothing");
                return;
            }
            it = it.clone();
            top.setItem(slot, null);
            ItemStack left = p.inventory.addItem(it.clone()).get(0);
            if (left != null) top.setItem(slot, left);
            int kept = left == null ? 0 : left.getAmount();
            it.setAmount(it.getAmount() - kept);
            say(p, "took " + Out.item(it) + (kept > 0 ? " (" + kept + " did not fit)" : ""));
            return;
        }
        if (top.getItem(slot) != null) throw new Problem("slot " + slot + " is not empty");
        for (int i = 0; i < p.inventory.getSize(); i++) {
            ItemStack it = p.inventory.getItem(i);
            if (it != null) {
                top.setItem(slot, it);
                p.inventory.setItem(i, null);
                say(p, "put " + Out.item(it) + " in slot " + slot);
                return;
            }
        }
        say(p, "has nothing to put");
    }

    private void kill(Entities.Base e) {
        if (e instanceof PlayerImpl) throw new Problem("players cannot be killed here");
        if (!(e instanceof Entities.MobImpl mob)) {
            e.remove();
            s.out.accept("[kill] " + e.type + " removed");
            return;
        }
        // Listeners get the mob's drops and a fixed 5 exp and may change both before they are
        // printed.
        EntityDeathEvent death = s.plugins.call(new EntityDeathEvent(mob, mob.drops(), 5));
        mob.remove();
        String drops = death.getDrops().isEmpty() ? "none"
                : death.getDrops().stream().map(Out::item).collect(Collectors.joining(", "));
        s.out.accept("[kill] " + mob.type + " drops: " + drops + "; exp " + death.getDroppedExp());
    }

    private void entities(String only) {
        if (only != null && !s.worlds.containsKey(only)) throw new Problem("no world " + only);
        for (WorldImpl w : s.worlds.values()) {
            if (only != null && !w.name.equals(only)) continue;
            List<Entities.Base> all;
            synchronized (w.entities) {
                all = new ArrayList<>(w.entities.values());
            }
            for (Entities.Base e : all) {
                StringBuilder line = new StringBuilder("[entity] ").append(e.type).append(' ').append(e.id).append(' ')
                        .append(Out.pos(e.location));
                if (e.customName != null) line.append(" name=\"").append(Out.plain(e.customName)).append('"');
                line.append(e.details());
                synchronized (e.data.values) {
                    e.data.values.forEach((k, v) -> line.append(' ').append(k).append('=').append(v));
                }
                s.out.accept(line.toString());
            }
            String counts;
            synchronized (w.particles) {
                counts = w.particles.isEmpty() ? "none" : w.particles.entrySet().stream()
                        .map(en -> en.getKey() + "=" + en.getValue()).collect(Collectors.joining(" "));
            }
            s.out.accept("[particles] " + w.name + " " + counts);
        }
    }

    private void region(String[] w) {
        String world = world(w[2]);
        int[] box = {Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5]), Integer.parseInt(w[6])};
        WorldGuard.StandIn wg = standIn("WorldGuard", WorldGuard.StandIn.class);
        if (wg == null) s.plugins.enable(wg = new WorldGuard.StandIn(s));
        wg.addRegion(new ProtectedRegion(w[1], world, box[0], box[1], box[2], box[3]));
        s.out.accept("[region] " + w[1] + " in " + world + " from " + box[0] + " " + box[1] + " to " + box[2] + " " + box[3]);
    }

    private void claim(String[] w) {
        String world = world(w[1]);
        int[] box = {Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5])};
        GriefPrevention gp = standIn("GriefPrevention", GriefPrevention.class);
        if (gp == null) s.plugins.enable(gp = new GriefPrevention(s));
        gp.dataStore.add(new Claim(world, box[0], box[1], box[2], box[3]));
        s.out.accept("[claim] " + gp.dataStore.size() + " in " + world + " from " + box[0] + " " + box[1] + " to " + box[2] + " " + box[3]);
    }

    private String world(String name) {
        if (!s.worlds.containsKey(name)) throw new Problem("no world " + name);
        return name;
    }

    private <T> T standIn(String name, Class<T> type) {
        Object p = s.plugins.getPlugin(name);
        if (p != null && !type.isInstance(p)) throw new Problem("a plug-in named " + name + " is already loaded");
        return type.cast(p);
    }
}
