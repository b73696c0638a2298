/*
 * The plug-in's entry point: onEnable loads the data folder and creates every service, registers
 * the listeners and the /wrl command and starts the timers; onDisable stops them, shuts the
 * running event down and writes the mailbox. The command reaches the services through the
 * accessors below.
 */
package com.gartatro.worldrumblelite;

import com.gartatro.worldrumblelite.abuse.PresenceTracker;
import com.gartatro.worldrumblelite.command.WorldRumbleLiteCommand;
import com.gartatro.worldrumblelite.config.ConfigService;
import com.gartatro.worldrumblelite.event.BuiltInEvents;
import com.gartatro.worldrumblelite.event.EventManager;
import com.gartatro.worldrumblelite.event.EventServices;
import com.gartatro.worldrumblelite.location.LocationService;
import com.gartatro.worldrumblelite.location.RegionGuards;
import com.gartatro.worldrumblelite.platform.Scheduling;
import com.gartatro.worldrumblelite.reward.MailboxStore;
import com.gartatro.worldrumblelite.reward.RewardService;
import com.gartatro.worldrumblelite.schedule.SchedulerService;
import com.gartatro.worldrumblelite.visual.EventBars;

import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Creates the services and sets them going. */
public final class WorldRumbleLitePlugin extends JavaPlugin implements Listener {

    private ConfigService config;
    private Scheduling scheduling;
    /** Replaced on reload, since a failed guard is dropped until then. */
    private volatile RegionGuards regionGuards;
    private LocationService locations;
    private MailboxStore mailbox;
    private RewardService rewards;
    private PresenceTracker presence;
    private EventManager events;
    private SchedulerService scheduler;
    private EventBars bars;

    @Override
    public void onEnable() {
        config = new ConfigService(this, BuiltInEvents.all());
        // Every other service reads settings from this load, so it comes first; if it throws, the
        // plug-in disables itself and returns with every later field still null, which onDisable
        // and the accessors below then see.
        try {
            config.load();
        } catch (InvalidConfigurationException ex) {
            getLogger().severe(ex.getMessage() + " The plug-in is disabled.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        PluginManager plugins = getServer().getPluginManager();
        scheduling = Scheduling.create(this);
        // The guards are built from the allowed-regions list and the protection plug-ins found
        // through the plug-in manager; reload repeats this and assigns a new object to the
        // volatile field.
        regionGuards = RegionGuards.detect(plugins, config.settings().allowedRegions(), getLogger());
        // The supplier hands over the field rather than its current value, so the guards a reload
        // assigns reach LocationService without building it again.
        locations = new LocationService(scheduling, () -> regionGuards);
        mailbox = new MailboxStore(getDataFolder().toPath().resolve("mailbox.yml"), scheduling, getLogger());
        // Each text the mailbox load returns is logged as a warning. The mailbox is loaded before
        // RewardService, which is built on it, is created.
        mailbox.load().forEach(getLogger()::warning);
        // config::messages is looked up at each use, so texts loaded by a later reload are the
        // ones rewards send.
        rewards = new RewardService(scheduling, mailbox, config::messages, getLogger());
        plugins.registerEvents(rewards, this);
        presence = new PresenceTracker(scheduling);
        plugins.registerEvents(presence, this);
        // Presence starts refreshing snapshots before EventManager is built with it, so events can
        // read players from the first tick.
        presence.start();
        // Abuse and announcement settings go in as suppliers, and definitions as
        // config::definitions, so a reload changes what the next event reads without rebuilding
        // the manager.
        events = new EventManager(new EventServices(this, scheduling, getLogger(), new NamespacedKey(this, "event"),
                presence, () -> config.settings().abuse(), rewards, locations,
                () -> config.settings().announcements()), config::definitions);
        // The scheduler is given the event manager, so it can only be created after it; its
        // schedule settings are read through a supplier for the same reload reason.
        scheduler = new SchedulerService(scheduling, () -> config.settings().schedule(), events, getLogger());
        scheduler.start();
        // The bars read the active event through events::active on each update instead of holding
        // one event.
        bars = new EventBars(scheduling, events::active);
        bars.start();
        // Registers onQuit below; this class is its own listener.
        plugins.registerEvents(this, this);
        // One command object serves both as executor and tab completer, and it reaches the
        // services through the accessors at the end of this class.
        WorldRumbleLiteCommand command = new WorldRumbleLiteCommand(this);
        PluginCommand wrl = getCommand("wrl");
        wrl.setExecutor(command);
        wrl.setTabCompleter(command);
    }

    @Override
    public void onDisable() {
        // events is assigned only after a successful load, so a null here means none of the
        // services below exist.
        if (events == null) {
            return; // the load failed, so nothing was started
        }
        // The scheduler, bars and presence timers are cancelled before the running event is shut
        // down, and the mailbox is written last, after the event shutdown.
        scheduler.stop();
        bars.stop();
        presence.stop();
        events.shutdown();
        mailbox.saveNow();
    }

    /** Reloads every file and detects the protection plug-ins again. */
    public List<String> reload() throws InvalidConfigurationException {
        // If the load throws, the exception reaches the caller and the old guards stay in place;
        // otherwise the problem texts are returned after the guards are detected again.
        List<String> problems = config.load();
        // Writing the volatile field makes the new guards visible to LocationService's supplier on
        // any thread.
        regionGuards = RegionGuards.detect(getServer().getPluginManager(), config.settings().allowedRegions(),
                getLogger());
        return problems;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Drops the quitting player's entry from the bars by UUID.
        bars.forget(e.getPlayer().getUniqueId());
    }

    /**
     * Used by the command; they are null if the configuration failed to load in onEnable.
     */
    public ConfigService config() { return config; }
    public Scheduling scheduling() { return scheduling; }
    public EventManager events() { return events; }
    public RewardService rewards() { return rewards; }
    public EventBars bars() { return bars; }
    public SchedulerService scheduler() { return scheduler; }
    /**
     * Returns the guards current at the time of the call; a reload replaces the object, so a
     * caller holding an older reference keeps the old guards.
     */
    public RegionGuards regionGuards() { return regionGuards; }
    public LocationService locations() { return locations; }
}
