/*
 * Handles the /wrl command and its tab completion. The first argument is looked up in the SUBS
 * table, then checked for permission and for a player sender, and rejected if it carries extra
 * words (only start, tp and diag accept them). The command is then routed to a handler that
 * reports through Messages. Messages, the event manager and the other plugin services are fetched
 * from the plugin on every use rather than cached, so anything the plugin replaces is seen by the
 * next call. Diag runs an asynchronous location search and hands its report back to the global
 * scheduler before messaging the sender.
 */
package com.gartatro.worldrumblelite.command;

import com.gartatro.worldrumblelite.WorldRumbleLitePlugin;
import com.gartatro.worldrumblelite.config.Messages;
import com.gartatro.worldrumblelite.event.ActiveEvent;
import com.gartatro.worldrumblelite.event.EventDefinition;
import com.gartatro.worldrumblelite.event.EventManager;
import com.gartatro.worldrumblelite.location.FindReport;
import com.gartatro.worldrumblelite.location.LocationService;
import com.gartatro.worldrumblelite.location.LocationSpec;
import com.gartatro.worldrumblelite.location.Rejection;
import com.gartatro.worldrumblelite.util.Durations;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/** {@code /wrl}: every player command and admin command in one place. */
public final class WorldRumbleLiteCommand implements CommandExecutor, TabCompleter {

  /**
   * A null permission lets every sender use the subcommand, and playerOnly shuts out any sender
   * that is not a Player.
   */
  private record Sub(String name, String permission, boolean playerOnly) {
    boolean permitted(CommandSender sender) {
      return permission == null || sender.hasPermission(permission);
    }

    /**
     * Help and tab completion use this combined check so they show only usable subcommands;
     * onCommand checks the two parts separately so it can send a distinct message for each.
     */
    boolean available(CommandSender sender) {
      return permitted(sender) && (!playerOnly || sender instanceof Player);
    }
  }

  /**
   * The list order sets the order of help lines and first-word completions, and names are matched
   * by the first exact hit.
   */
  private static final List<Sub> SUBS = List.of(
      new Sub("help", null, false),
      new Sub("list", "worldrumblelite.list", false),
      new Sub("claim", "worldrumblelite.claim", true),
      new Sub("bar", "worldrumblelite.notify", true),
      new Sub("start", "worldrumblelite.admin.start", false),
      new Sub("stop", "worldrumblelite.admin.stop", false),
      new Sub("tp", "worldrumblelite.admin.tp", false),
      new Sub("diag", "worldrumblelite.admin.diag", false),
      new Sub("reload", "worldrumblelite.admin.reload", false));

  private final WorldRumbleLitePlugin plugin;

  public WorldRumbleLiteCommand(WorldRumbleLitePlugin plugin) {
    this.plugin = plugin;
  }

  private Messages m() {
    return plugin.config().messages();
  }

  private EventManager events() {
    return plugin.events();
  }

  @Override
  public boolean onCommand(
      @NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
    // With no arguments the command falls back to help, and lowercasing makes subcommand names
    // case-insensitive.
    String name = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
    Optional<Sub> sub = SUBS.stream().filter(s -> s.name().equals(name)).findFirst();
    if (sub.isEmpty()) {
      m().send(sender, "command.unknown", Messages.p("label", label));
      return true;
    }
    // Permission is checked before the player-only rule, so a console without permission gets the
    // no-permission message rather than players-only.
    if (!sub.get().permitted(sender)) {
      m().send(sender, "command.no-permission");
      return true;
    }
    if (sub.get().playerOnly() && !(sender instanceof Player)) {
      m().send(sender, "command.players-only");
      return true;
    }
    // Math.min keeps the range valid for empty args, giving an empty array; for example,
    // ["start","zombie","here"] gives ["zombie","here"].
    String[] rest = Arrays.copyOfRange(args, Math.min(1, args.length), args.length);
    if (rest.length > 0 && !name.equals("start") && !name.equals("tp") && !name.equals("diag")) {
      m().send(sender, "command.usage", Messages.p("usage", "/" + label + " " + name));
      return true;
    }
    switch (name) {
      case "help" -> help(sender, label);
      case "list" -> list(sender);
      case "claim" -> {
        Player player = (Player) sender;
        // The claim runs on the player's own entity scheduler, not on the thread handling the
        // command.
        plugin.scheduling().onEntity(player, () -> plugin.rewards().claim(player));
      }
      // A true result from toggle selects the hidden message, and false selects the shown one.
      case "bar" -> m().send(
          sender, plugin.bars().toggle(((Player) sender).getUniqueId()) ? "bar.hidden" : "bar.shown");
      case "start" -> start(sender, rest);
      case "stop" -> stop(sender);
      case "tp" -> tp(sender, rest);
      case "diag" -> diag(sender, rest);
      case "reload" -> reload(sender);
      default -> help(sender, label);
    }
    return true;
  }

  private void help(CommandSender sender, String label) {
    m().sendLine(sender, "help.header");
    for (Sub s : SUBS) {
      // Help never lists itself and omits subcommands the sender lacks permission for or cannot
      // run as a non-player.
      if (!s.name().equals("help") && s.available(sender)) {
        m().sendLine(sender, "help." + s.name(), Messages.p("label", label));
      }
    }
  }

  private void list(CommandSender sender) {
    m().sendLine(sender, "list.types-header");
    for (EventDefinition<?> d : events().definitions().values()) {
      m().sendLine(sender, d.spec().enabled() ? "list.type-enabled" : "list.type-disabled",
          Messages.p("type", d.id()), Messages.c("event", Messages.mini(d.spec().displayName())));
    }
    Optional<ActiveEvent<?>> current = events().current();
    if (current.isEmpty()) {
      m().sendLine(sender, "list.none-active");
    } else {
      ActiveEvent<?> e = current.get();
      Optional<Location> at = e.location();
      // The location shows the world name, adds block coordinates only when the event allows it,
      // and falls back to "..." while no location is known yet.
      m().sendLine(sender, "list.active",
          Messages.p("id", e.id()),
          Messages.c("event", e.displayName()),
          Messages.p("phase", m().raw("phase." + e.phase().name().toLowerCase(Locale.ROOT))),
          Messages.p("time", Durations.compact(e.secondsLeft())),
          Messages.p("where", at.map(l -> l.getWorld().getName()
                  + (e.showCoordinates()
                      ? " " + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ() : ""))
              .orElse("...")));
    }
    Optional<Instant> next = plugin.scheduler().nextStart();
    if (next.isPresent()) {
      // A start time already in the past is clamped to zero; for example, a start 3 seconds ago
      // displays as 0 rather than a negative time.
      m().sendLine(sender, "list.next",
          Messages.p("in", Durations.compact(
              Math.max(0L, Duration.between(Instant.now(), next.get()).toSeconds()))),
          Messages.p("players", plugin.config().settings().schedule().minOnlinePlayers()));
    } else {
      m().sendLine(sender, "list.next-none");
    }
  }

  private void start(CommandSender sender, String[] args) {
    // "force" counts only as a trailing word after at least one other argument, so "/wrl start
    // force" treats force as the type name.
    boolean force = args.length > 1 && args[args.length - 1].equalsIgnoreCase("force");
    int length = args.length - (force ? 1 : 0);
    // After dropping force, the valid shapes are a type alone, a type plus "here", or a type,
    // world, x, y and z; for example, ["zombie","world","10","64","-5","force"] gives length 5.
    if (length != 1 && !(length == 2 && args[1].equalsIgnoreCase("here")) && length != 5) {
      m().send(sender, "command.usage", Messages.p("usage", "/wrl start <type> [here | <world> <x> <y> <z>] [force]"));
      return;
    }
    String type = args[0].toLowerCase(Locale.ROOT);
    Optional<Location> forced = Optional.empty();
    if (length == 2) {
      // "here" needs the sender's own position, so only a player can use it.
      if (!(sender instanceof Player player)) {
        m().send(sender, "command.players-only");
        return;
      }
      forced = Optional.of(player.getLocation());
    } else if (length == 5) {
      // The world is resolved before the numbers are parsed, so an unknown world is reported even
      // when the coordinates are also bad.
      World world = Bukkit.getWorld(args[1]);
      if (world == null) {
        m().send(sender, "command.unknown-world", Messages.p("world", args[1]));
        return;
      }
      try {
        LocationSpec.FixedPoint point = new LocationSpec.FixedPoint(args[1],
            Double.parseDouble(args[2]), Double.parseDouble(args[3]), Double.parseDouble(args[4]));
        forced = Optional.of(new Location(world, point.x(), point.y(), point.z()));
      } catch (IllegalArgumentException ex) {
        m().send(sender, "command.bad-number");
        return;
      }
    }
    // An empty forced location leaves the manager to search for a spot itself, which is why the
    // reply then says it is locating.
    EventManager.StartResult result = events().start(type, forced, force, sender);
    if (result.refusal().isPresent()) {
      // The refusal enum name becomes a message key, for example UNKNOWN_TYPE becomes
      // start.refused-unknown-type.
      m().send(sender, "start.refused-" + result.refusal().get().name().toLowerCase(Locale.ROOT).replace('_', '-'),
          Messages.p("type", type), Messages.p("types", String.join(", ", events().definitions().keySet())),
          Messages.p("current", events().current().map(ActiveEvent::id).orElse("?")));
    } else {
      m().send(sender, forced.isPresent() ? "start.starting-here" : "start.locating",
          Messages.p("id", result.event().get().id()));
    }
  }

  private void stop(CommandSender sender) {
    m().send(sender, events().stop() ? "stop.stopped" : "stop.none");
  }

  private void tp(CommandSender sender, String[] args) {
    // tp accepts at most one word, an optional player name.
    if (args.length > 1) {
      m().send(sender, "command.usage", Messages.p("usage", "/wrl tp [player]"));
      return;
    }
    Optional<ActiveEvent<?>> current = events().current();
    // An event whose location is not yet known is treated the same as no event at all.
    if (current.isEmpty() || current.get().location().isEmpty()) {
      m().send(sender, "tp.no-event");
      return;
    }
    Player who;
    if (args.length >= 1) {
      who = Bukkit.getPlayerExact(args[0]);
      if (who == null) {
        m().send(sender, "command.unknown-player", Messages.p("player", args[0]));
        return;
      }
    } else if (sender instanceof Player player) {
      who = player;
    } else {
      m().send(sender, "command.usage", Messages.p("usage", "/wrl tp <player>"));
      return;
    }
    Location at = current.get().location().get().add(0, 0.1, 0);
    // The teleport is queued on the target's entity scheduler, so the confirmation below is sent
    // before the teleport has actually happened.
    plugin.scheduling().onEntity(who, () -> plugin.scheduling().teleport(who, at));
    m().send(sender, "tp.done", Messages.p("player", who.getName()), Messages.p("id", current.get().id()));
  }

  private void diag(CommandSender sender, String[] args) {
    if (args.length != 1) {
      m().send(sender, "command.usage", Messages.p("usage", "/wrl diag <type>"));
      return;
    }
    EventDefinition<?> def = events().definitions().get(args[0].toLowerCase(Locale.ROOT));
    if (def == null) {
      // The same unknown-type message as start is reused, with the list of valid type ids.
      m().send(sender, "start.refused-unknown-type", Messages.p("type", args[0]),
          Messages.p("types", String.join(", ", events().definitions().keySet())));
      return;
    }
    LocationSpec spec = def.spec().location();
    m().sendLine(sender, "diag.header", Messages.p("type", def.id()));
    m().sendLine(sender, "diag.config",
        Messages.p("world", spec.world()),
        Messages.p("mode", spec.mode().name().toLowerCase(Locale.ROOT)),
        Messages.p("min", spec.minRadius()), Messages.p("max", spec.maxRadius()),
        Messages.p("zone", def.spec().zone().radius()),
        Messages.p("step", spec.maxStep()), Messages.p("spawn", spec.minSpawnDistance()));
    List<String> guards = plugin.regionGuards().names();
    m().sendLine(sender, "diag.protection",
        Messages.p("protection", guards.isEmpty() ? m().raw("diag.none") : String.join(", ", guards)));
    if (!plugin.config().problems().isEmpty()) {
      m().sendLine(sender, "diag.problems", Messages.p("count", plugin.config().problems().size()));
    }
    // The count of fixed points is shown only when the mode is not pure random.
    if (spec.mode() != LocationSpec.Mode.RANDOM) {
      m().sendLine(sender, "diag.fixed", Messages.p("count", spec.fixed().size()));
    }
    m().sendLine(sender, "diag.searching");
    // The supplier reports true once the plugin is disabled, letting the search stop early.
    plugin.locations().locate(spec, def.spec().zone().radius(), true, () -> !plugin.isEnabled())
        .whenComplete((located, err) -> {
          // The completion callback runs on whichever thread finishes the future, so sending the
          // report is moved onto the global scheduler.
          if (!plugin.isEnabled()) return; // the plugin may have been disabled during the search
          plugin.scheduling().onGlobal(() -> report(sender, located, err));
        });
  }

  private void report(CommandSender sender, LocationService.Located located, Throwable err) {
    // When err is set, located may be null, and the short-circuit keeps it from being read; with
    // no error but a missing report, the error shows as "null".
    if (err != null || located.report() == null) {
      m().sendLine(sender, "diag.failed", Messages.p("error", String.valueOf(err)));
      return;
    }
    FindReport r = located.report();
    m().sendLine(sender, "diag.result",
        Messages.p("attempts", r.attempts()), Messages.p("found", r.spots().size()));
    // Rejection reasons are printed from most to least frequent, each count mapped to a reason
    // message key.
    r.rejections().entrySet().stream()
        .sorted(Map.Entry.<Rejection, Integer>comparingByValue().reversed())
        .forEach(e -> m().sendLine(sender, "diag.reason",
            Messages.p("count", e.getValue()),
            Messages.p("reason", m().raw("reason." + e.getKey().name().toLowerCase(Locale.ROOT).replace('_', '-')))));
    located.location().ifPresent(l -> m().sendLine(sender, "diag.example",
        Messages.p("x", l.getBlockX()), Messages.p("y", l.getBlockY()), Messages.p("z", l.getBlockZ())));
    for (FindReport.Sample s : r.samples()) {
      m().sendLine(sender, "diag.sample", Messages.p("x", s.x()), Messages.p("z", s.z()),
          Messages.p("reason", m().raw("reason." + s.rejection().name().toLowerCase(Locale.ROOT).replace('_', '-'))));
    }
    // The search counts as healthy when at least one spot was found and spots are a quarter or
    // more of attempts; for example, 5 of 20 passes, while 4 of 20 falls through to the hint for
    // the main rejection reason.
    if (!r.spots().isEmpty() && r.spots().size() * 4 >= r.attempts()) {
      m().sendLine(sender, "diag.healthy");
    } else {
      r.mainReason().ifPresent(why -> m().sendLine(sender,
          "diag.hint." + why.name().toLowerCase(Locale.ROOT).replace('_', '-')));
    }
  }

  private void reload(CommandSender sender) {
    List<String> problems;
    try {
      // An invalid configuration throws here, and any other problems come back as a list whose
      // size is reported.
      problems = plugin.reload();
    } catch (InvalidConfigurationException ex) {
      plugin.getLogger().warning(ex.getMessage() + " Keeping the previous settings.");
      m().send(sender, "reload.failed");
      return;
    }
    m().send(sender, problems.isEmpty() ? "reload.done" : "reload.done-problems",
        Messages.p("count", problems.size()));
  }

  @Override
  public List<String> onTabComplete(
      @NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
    if (args.length == 0) {
      return List.of();
    }
    if (args.length == 1) {
      // The first word completes to the subcommands this sender can actually use.
      return filter(SUBS.stream().filter(s -> s.available(sender)).map(Sub::name).toList(), args[0]);
    }
    String sub = args[0].toLowerCase(Locale.ROOT);
    // No further completions are given for unknown or unusable subcommands.
    if (SUBS.stream().noneMatch(s -> s.name().equals(sub) && s.available(sender))) {
      return List.of();
    }
    List<String> out = new ArrayList<>();
    if (args.length == 2) {
      switch (sub) {
        case "start", "diag" -> out.addAll(events().definitions().keySet());
        case "tp" -> Bukkit.getOnlinePlayers().stream()
            .filter(p -> !(sender instanceof Player self) || self.canSee(p))
            .forEach(p -> out.add(p.getName()));
        default -> { }
      }
    } else if (args.length == 3 && sub.equals("start")) {
      if (sender instanceof Player) {
        out.add("here");
      }
      out.add("force");
      Bukkit.getWorlds().forEach(w -> out.add(w.getName()));
    } else if (sub.equals("start")
        && (args.length == 7 || (args.length == 4 && sender instanceof Player && args[2].equalsIgnoreCase("here")))) {
      out.add("force");
    }
    return filter(out, args[args.length - 1]);
  }

  /**
   * Matching is a case-insensitive prefix test that returns options in their own case, and an
   * empty prefix returns every option.
   */
  private static List<String> filter(List<String> options, String prefix) {
    String lower = prefix.toLowerCase(Locale.ROOT);
    return options.stream().filter(o -> o.toLowerCase(Locale.ROOT).startsWith(lower)).toList();
  }
}
