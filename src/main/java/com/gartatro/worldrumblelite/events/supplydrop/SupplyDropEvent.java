/*
 * Runs a single supply drop through a phase machine. onStart places the crate and schedules a
 * two-tick fall task; land fills the crate and spawns guards, and onSecond then counts down the
 * lock, waits for the guards to die, and either runs a capture or waits for the first use. Once
 * the crate is open, onSecond counts exclusivity and linger until the event finishes. The Bukkit
 * handlers never change phases: they forward a player's UUID to use() through onEventThread, or
 * they filter crate clicks and guard side effects using the volatile hitbox and spot fields and
 * the concurrent id sets. onEnd nulls hitboxId first, so later clicks are ignored before the crate
 * is closed and emptied.
 */
package com.gartatro.worldrumblelite.events.supplydrop;

import com.gartatro.worldrumblelite.abuse.PlayerSnapshot;
import com.gartatro.worldrumblelite.config.Messages;
import com.gartatro.worldrumblelite.event.EndCause;
import com.gartatro.worldrumblelite.event.EventContext;
import com.gartatro.worldrumblelite.event.EventLogic;
import com.gartatro.worldrumblelite.event.Participant;
import com.gartatro.worldrumblelite.event.Standings;
import com.gartatro.worldrumblelite.event.Zone;
import com.gartatro.worldrumblelite.platform.TaskHandle;
import com.gartatro.worldrumblelite.reward.Grant;
import com.gartatro.worldrumblelite.reward.ItemStacks;
import com.gartatro.worldrumblelite.util.Durations;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.entity.SlimeSplitEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * One supply drop end to end: fall → lock → unlock → capture → loot.
 *
 * <p><strong>Threading.</strong> The phase machine is touched only on the event thread;
 * the interaction handlers hand their work over through {@link EventContext#onEventThread}.</p>
 */
final class SupplyDropEvent extends EventLogic implements Listener {

    /** Horizontal reach, in blocks on each axis, for the sneak-interact shortcut. */
    private static final double SNEAK_REACH = 2.5;

    /**
     * Order: WAITING until onStart, FALLING until the path lands, then LOCKED while lockLeft
     * counts down. GUARDED follows only when the guards must be killed and some are alive. Next
     * comes UNLOCKED (first eligible use opens) or CAPTURING (contested mode), and finally OPEN
     * until the crate has stayed empty for two seconds or the linger time runs out.
     */
    enum Phase { WAITING, FALLING, LOCKED, GUARDED, UNLOCKED, CAPTURING, OPEN }

    private final EventContext<DropSettings> ctx;
    private final DropSettings s;

    /**
     * Null until onStart; onEnd returns early while it is still null.
     */
    private Crate crate;
    private Phase phase = Phase.WAITING;

    // Falling
    private FallPath path;
    /**
     * Ticks since the drop, raised by two per fall() run; status() also reads it to show the
     * current height.
     */
    private int fallTick;
    /**
     * Holds TaskHandle.NONE until onStart schedules the fall; cancelled once the path reports
     * landing.
     */
    private TaskHandle fallTask = TaskHandle.NONE;

    // Loot
    private LootTier tier;

    // Locked
    private int lockLeft;

    // Guards. The list is touched only on the event thread. The id set is read by the
    // projectile, slime-split and death handlers, so it's concurrent.
    private final List<Entity> guards = new ArrayList<>();
    private final Set<UUID> guardIds = ConcurrentHashMap.newKeySet();

    // Capture
    private CaptureTracker capture;
    /**
     * The last result of capture.second, or null before the first capture second; used to spot the
     * start of a contest and to build the status line.
     */
    private CaptureTracker.Step step;

    // Open
    private UUID opener;
    /**
     * Kept alongside opener so standings and messages need no player lookup.
     */
    private String openerName;
    /**
     * Seconds during which only the opener may view the crate; at 0 anyone may.
     */
    private int exclusiveLeft;
    /**
     * Seconds the open crate may still hold items before the event finishes; it counts down only
     * while the crate is not empty.
     */
    private int lingerLeft;

    // Seconds the open crate has been empty.
    private int emptyFor;

    // The crate's hitbox and its spot, read by the interaction handlers;
    // a null hitboxId means "nothing to click".
    private volatile UUID hitboxId;
    private volatile String spotWorld = "";
    private volatile double spotX;
    private volatile double spotZ;

    // Viewers of our crate, by identity — see onOpen.
    private final Set<UUID> viewers = ConcurrentHashMap.newKeySet();

    /**
     * Settings are read once here and shared by every phase.
     */
    SupplyDropEvent(final EventContext<DropSettings> ctx) {
        this.ctx = ctx;
        this.s = ctx.settings();
    }

    // -----------------------------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------------------------

    @Override
    public void onStart() {
        // The crate title comes from a message key, with the event's display name filled into its
        // event placeholder.
        this.crate = new Crate(ctx, ctx.messages().get("supplydrop.crate-title",
            Messages.c("event", ctx.displayName())));
        final Location spot = crate.spot();
        // The spot is copied into volatile fields so onSneak can do its quick reach check off the
        // event thread without touching the crate.
        this.spotX = spot.getX();
        this.spotZ = spot.getZ();
        this.spotWorld = spot.getWorld().getName();

        // When the loot pick is empty, tier stays null: the crate is left unfilled and tierName
        // shows the empty label.
        this.tier = s.loot().pick(ThreadLocalRandom.current()).orElse(null);
        // Seconds become ticks: for example, 10 fall seconds give 200 ticks, which is 100 runs of
        // fall() at two ticks each.
        this.path = new FallPath(s.fallHeight(), s.fallSeconds() * 20);

        crate.drop(path);
        this.phase = Phase.FALLING;
        // Runs every two ticks; fall() advances the path by the same two ticks.
        this.fallTask = ctx.every(2, 2, this::fall);

        // Redrawn every 10 ticks; once the phase is OPEN the task keeps running but draws nothing.
        if (s.flare()) ctx.every(0, 10, () -> { if (phase != Phase.OPEN) crate.flare(s.flareHeight()); });
    }

    private void fall() {
        // The task may still fire after the phase has moved on; this return keeps it from stepping
        // the path again.
        if (phase != Phase.FALLING) return;
        fallTick += 2;
        if (path.landed(fallTick)) {
            // Cancelled before land() so the landing runs only once.
            fallTask.cancel();
            land();
        } else {
            crate.trail(path.heightAt(fallTick));
        }
    }

    private void land() {
        // Setting the hitbox id is what lets the click and sneak handlers start forwarding uses.
        this.hitboxId = crate.land();

        // Fill the crate while it is still locked, expanding the tier into item stacks once.
        if (tier != null) {
            final List<ItemStack> stacks = new ArrayList<>();
            // Each grant from the tier can expand into several item stacks.
            for (final Grant item : LootTable.items(tier, ThreadLocalRandom.current())) {
                stacks.addAll(ItemStacks.of(item));
            }
            crate.fill(stacks, ThreadLocalRandom.current());
        }

        // Guards are spawned before the broadcast, so the announced count leaves out any type that
        // failed to spawn.
        spawnGuards();

        ctx.broadcast("supplydrop.landed",
            Messages.c("tier", tierName()),
            Messages.p("guards", guards.size()),
            Messages.p("unlock", Durations.compact(s.unlockSeconds())));

        this.phase = Phase.LOCKED;
        // For example, with 3 unlock seconds, onSecond takes lockLeft from 3 to 2 to 1 to 0 and
        // calls afterLock on the third second.
        this.lockLeft = s.unlockSeconds();
        // Zero or a negative setting skips the lock entirely, within this same call.
        if (lockLeft <= 0) afterLock();
    }

    // -----------------------------------------------------------------------------------------
    // The second
    // -----------------------------------------------------------------------------------------

    @Override
    public void onSecond(final int elapsed) {
        // Runs every second in every phase after WAITING, so players near the drop count as
        // participants while it falls, too.
        countParticipants();

        switch (phase) {
            case LOCKED -> {
                // Pre-decrement: the second that brings lockLeft to 0 ends the lock.
                if (--lockLeft <= 0) afterLock();
            }
            case GUARDED -> {
                // Checked once a second; guards that despawn or become invalid count as gone, just
                // like dead ones.
                if (guardsLeft() == 0) {
                    ctx.broadcast("supplydrop.guards-down");
                    unlock();
                }
            }
            case CAPTURING -> captureSecond();
            case OPEN -> openSecond();
            default -> { /* WAITING, FALLING, UNLOCKED: nothing to do each second */ }
        }
    }

    private void afterLock() {
        // When mustKill is off, living guards stay around but never block the unlock.
        if (s.guards().mustKill() && guardsLeft() > 0) {
            this.phase = Phase.GUARDED;
            ctx.broadcast("supplydrop.guarded", Messages.p("guards", guardsLeft()));
        } else {
            unlock();
        }
    }

    private void unlock() {
        if (s.unlockMode() == DropSettings.UnlockMode.CONTESTED) {
            this.phase = Phase.CAPTURING;
            // A fresh tracker with the configured seconds and decay; captureSecond and the status
            // line depend on it being non-null from here on.
            this.capture = new CaptureTracker(s.captureSeconds(), s.captureDecay());
            ctx.broadcast("supplydrop.unlocked-contested", Messages.p("seconds", s.captureSeconds()));
        } else {
            this.phase = Phase.UNLOCKED;
            ctx.broadcast("supplydrop.unlocked-first");
        }
        ctx.sound("minecraft:block.chest.locked");
    }

    private void captureSecond() {
        final Zone zone = ctx.zone();
        final List<CaptureTracker.Claimant> in = new ArrayList<>();
        // Claimants are the players inside the zone who are also eligible; the list is handed to
        // the tracker every second, even when it is empty.
        for (final var p : ctx.players()) {
            if (zone.contains(p) && ctx.eligible(p)) {
                in.add(new CaptureTracker.Claimant(p.id(), p.name()));
            }
        }
        // Announce a contest once, when it begins, not every second it lasts.
        final CaptureTracker.Step prev = this.step;
        this.step = capture.second(in);
        if (step.state() == CaptureTracker.State.CONTESTED
                && (prev == null || prev.state() != CaptureTracker.State.CONTESTED)) {
            ctx.broadcast("supplydrop.contested");
        }

        if (step.state() == CaptureTracker.State.DONE) {
            // The holder opens the crate and sees it at once; if no snapshot can be found for
            // them, nothing opens this second.
            ctx.player(step.holder().id()).ifPresent(p -> { open(p); showTo(p.id()); });
        } else if (step.holder() != null && step.state() == CaptureTracker.State.CAPTURING) {
            // Progress feedback to the player holding the capture.
            ctx.withPlayer(step.holder().id(), pl -> pl.sendActionBar(ctx.messages().get(
                "supplydrop.capturing-you",
                Messages.p("progress", step.progress()),
                Messages.p("needed", capture.needed()))));
        }
    }

    private void openSecond() {
        // The free-for-all is announced only on the second that exclusiveLeft reaches 0. For
        // example, with 5 exclusive seconds it comes on the fifth open second; with 0 it never
        // comes.
        if (exclusiveLeft > 0 && --exclusiveLeft == 0) {
            ctx.broadcast("supplydrop.free-for-all");
        }
        // The early return means linger does not count down while the crate is empty.
        if (crate.isEmpty()) {
            // Finish only after the crate has stayed empty for two seconds.
            if (++emptyFor >= 2) {
                ctx.broadcast("supplydrop.emptied");
                ctx.finish();
            }
            return;
        }
        // Any second with items resets the count, so the two empty seconds must be consecutive.
        emptyFor = 0;
        if (--lingerLeft <= 0) ctx.finish();
    }

    private void countParticipants() {
        if (phase == Phase.WAITING) return;
        final Zone zone = ctx.zone();
        for (final var p : ctx.players()) {
            // A negative distance is never counted. The reach is the zone radius plus
            // participationRadius: for example, 20 + 10 lets eligible players up to 30 away
            // participate.
            final double d = zone.distance(p);
            if (d >= 0 && d <= zone.radius() + s.participationRadius() && ctx.eligible(p)) {
                ctx.participate(p);
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // Interaction
    // -----------------------------------------------------------------------------------------

    /**
     * Everything using the crate does, decided on the event thread. The click and sneak
     * handlers below only forward the player here.
     */
    private void use(final UUID id) {
        // The player may have left before this task ran; then nothing happens.
        final Optional<PlayerSnapshot> snap = ctx.player(id);
        if (snap.isEmpty()) return;
        final PlayerSnapshot p = snap.get();

        switch (phase) {
            case LOCKED -> bar(id, "supplydrop.bar-locked",
                Messages.p("time", Durations.compact(lockLeft)));
            case GUARDED -> bar(id, "supplydrop.bar-guarded", Messages.p("guards", guardsLeft()));
            case UNLOCKED -> {
                // The first eligible user opens the crate; open() sets the phase to OPEN, so later
                // users take the OPEN branch.
                if (!ctx.eligible(p)) {
                    bar(id, "supplydrop.bar-not-eligible",
                        Messages.p("reason", reason(p)));
                    return;
                }
                open(p);
                showTo(id);
            }
            case CAPTURING -> bar(id, "supplydrop.bar-capture",
                Messages.p("seconds", s.captureSeconds()));
            case OPEN -> {
                // During exclusivity only the opener passes; everyone else gets the remaining
                // time.
                if (exclusiveLeft > 0 && !id.equals(opener)) {
                    bar(id, "supplydrop.bar-exclusive",
                        Messages.p("player", openerName),
                        Messages.p("time", Durations.compact(exclusiveLeft)));
                    return;
                }
                showTo(id);
            }
            default -> { /* FALLING, WAITING: the crate isn't interactive yet */ }
        }
    }

    /**
     * Shared by the UNLOCKED first-use path and the capture DONE path, so both start the same
     * exclusive and linger timers and count the opener as a participant.
     */
    private void open(final PlayerSnapshot p) {
        this.opener = p.id();
        this.openerName = p.name();
        ctx.participate(p);
        this.phase = Phase.OPEN;
        this.exclusiveLeft = s.exclusiveSeconds();
        this.lingerLeft = s.lingerSeconds();
        crate.openEffect();
        ctx.broadcast("supplydrop.opened",
            Messages.p("player", p.name()), Messages.c("tier", tierName()));
        ctx.sound("minecraft:entity.player.levelup");
    }

    /**
     * Every viewer is shown the same crate Inventory, so they all see the same stacks.
     */
    private void showTo(final UUID id) {
        final Inventory inv = crate.inventory();
        ctx.withPlayer(id, pl -> pl.openInventory(inv));
    }

    private void bar(final UUID id, final String key,
                     final TagResolver... tags) {
        final Component msg = ctx.messages().get(key, tags);
        ctx.withPlayer(id, pl -> pl.sendActionBar(msg));
    }

    /**
     * The message key is built from the check result's name, lower-cased with underscores as
     * dashes: for example, A_B becomes supplydrop.reason.a-b.
     */
    private String reason(final PlayerSnapshot p) {
        return ctx.messages().plain("supplydrop.reason."
            + ctx.check(p).name().toLowerCase(Locale.ROOT).replace('_', '-'));
    }

    // -----------------------------------------------------------------------------------------
    // Guards
    // -----------------------------------------------------------------------------------------

    private void spawnGuards() {
        final DropSettings.Guards g = s.guards();
        // A count of zero or less spawns no guards, so GUARDED is never entered.
        if (g.count() <= 0) return;
        final Location spot = crate.spot();
        final World world = spot.getWorld();
        final ThreadLocalRandom random = ThreadLocalRandom.current();
        // A random starting angle rotates the whole circle from drop to drop.
        final double offset = random.nextDouble(Math.PI * 2);

        for (int i = 0; i < g.count(); i++) {
            // For example, 4 guards get the angles offset, offset+π/2, offset+π and offset+3π/2.
            final double a = offset + (Math.PI * 2) * i / g.count();
            // Guards stand evenly spaced on a circle around the crate.
            final int x = (int) Math.floor(spot.getX() + Math.cos(a) * g.radius());
            final int z = (int) Math.floor(spot.getZ() + Math.sin(a) * g.radius());
            final Location at;
            // x >> 4 is the chunk coordinate, the block coordinate floor-divided by 16.
            if (ctx.scheduling().ownsChunk(world, x >> 4, z >> 4) && world.isChunkLoaded(x >> 4, z >> 4)) {
                // Only read the ground in a loaded chunk this region owns.
                final int y = world.getHighestBlockYAt(x, z);
                // Centred in the block, one block above the highest block found.
                at = new Location(world, x + 0.5, y + 1, z + 0.5);
            } else {
                // Can't read the ground there: spawn just above the crate instead.
                at = spot.clone().add(0, 1.2, 0);
            }

            // A configured type may fail to spawn; log it and skip that guard.
            final String typeName = g.types().get(random.nextInt(g.types().size()));
            final Entity e;
            try {
                // EntityType.valueOf throws IllegalArgumentException for an unknown name, and the
                // catch below then skips that guard.
                e = world.spawnEntity(at, EntityType.valueOf(typeName));
            } catch (final RuntimeException ex) {
                ctx.logger().warning(ctx.id()
                    + ": could not spawn a " + typeName + " guard (" + ex.getMessage() + ")");
                continue;
            }
            // Passed to ctx.track, as guard projectiles are in onGuardProjectile.
            ctx.track(e);
            e.customName(ctx.messages().get("supplydrop.guard-name"));
            e.setCustomNameVisible(false);
            // Keeps a guard mob from despawning when no player is near.
            if (e instanceof Mob mob) mob.setRemoveWhenFarAway(false);
            guards.add(e);
            // The id lets the projectile, split and death handlers recognise this guard off the
            // event thread.
            guardIds.add(e.getUniqueId());
        }
    }

    /** Guards that are still valid and alive. */
    private int guardsLeft() {
        int n = 0;
        // Guards that are removed or invalid count as gone, the same as dead ones.
        for (final Entity e : guards) if (e.isValid() && !e.isDead()) n++;
        return n;
    }

    // -----------------------------------------------------------------------------------------
    // Results & teardown
    // -----------------------------------------------------------------------------------------

    @Override
    public Standings standings() {
        // Only the opener is placed, with score 1.0; if nobody opened the crate, there are no
        // standings.
        if (opener == null) return Standings.NONE;
        return Standings.of(List.of(new Standings.Placement(
            new Participant(opener, openerName), 1.0)));
    }

    /**
     * Close the crate for anyone still looking into it and empty it. On SHUTDOWN every viewer
     * of the inventory is closed directly; otherwise each tracked viewer is closed through
     * {@code withPlayer}, only if a crate is still their top inventory.
     */
    @Override
    public void onEnd(final EndCause cause) {
        // Cleared before anything else, so the interaction handlers stop forwarding, even when no
        // crate was ever made.
        this.hitboxId = null;
        if (crate == null) return;
        final Inventory inv = crate.inventory();
        // Failing to close a view must not stop the crate from being cleared.
        try {
        if (cause == EndCause.SHUTDOWN) {
            // The viewer list is copied because closing an inventory changes it during the loop.
            for (final HumanEntity h : new ArrayList<>(inv.getViewers())) {
                h.closeInventory();
            }
        } else {
            // Players still holding our crate open when closing is skipped are handled by this
            // loop; the check on the top inventory only tests for a CrateHolder.
            for (final UUID v : viewers) {
                ctx.withPlayer(v, pl -> {
                    if (pl.getOpenInventory().getTopInventory().getHolder(false)
                        instanceof CrateHolder) pl.closeInventory();
                });
            }
        }
        } catch (final RuntimeException ignored) { /* see above */ }
        // Cleared after the views are closed, even when closing threw.
        inv.clear();
        viewers.clear();
    }

    @Override
    public Component status() {
        // WAITING has no status and returns null.
        return switch (phase) {
            case WAITING  -> null;
            case FALLING  -> ctx.messages().get("supplydrop.status-falling",
                Messages.p("height", Math.round(path.heightAt(fallTick))));
            case LOCKED   -> ctx.messages().get("supplydrop.status-locked",
                Messages.c("tier", tierName()), Messages.p("time", Durations.compact(lockLeft)));
            case GUARDED  -> ctx.messages().get("supplydrop.status-guarded",
                Messages.p("guards", guardsLeft()));
            case UNLOCKED -> ctx.messages().get("supplydrop.status-unlocked",
                Messages.c("tier", tierName()));
            case CAPTURING -> capturingStatus();
            case OPEN     -> ctx.messages().get("supplydrop.status-open",
                Messages.p("player", openerName), Messages.p("stacks", crate.stacksLeft()));
        };
    }

    /** Who is holding the progress this second — or that it is holding nobody yet. */
    private Component capturingStatus() {
        // capture is set by unlock before the phase becomes CAPTURING, so it is non-null here.
        if (step == null || step.holder() == null) {
            // Nobody is capturing: show how long a capture takes.
            return ctx.messages().get("supplydrop.status-capture-idle",
                Messages.p("seconds", capture.needed()));
        }
        if (step.state() == CaptureTracker.State.CONTESTED) {
            return ctx.messages().get("supplydrop.status-contested");
        }
        return ctx.messages().get("supplydrop.status-capturing",
            Messages.p("player", step.holder().name()),
            Messages.p("progress", step.progress()), Messages.p("needed", capture.needed()));
    }

    private Component tierName() {
        // The tier's name is parsed as MiniMessage.
        return tier == null ? ctx.messages().get("supplydrop.tier-empty") : Messages.mini(tier.name());
    }

    // -----------------------------------------------------------------------------------------
    // Listener — ingress only
    // -----------------------------------------------------------------------------------------

    /**
     * A main-hand right-click on the crate's hitbox. The at-entity variant of the same click
     * is ignored so one click is handled once.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(final PlayerInteractEntityEvent e) {
        final UUID box = hitboxId;
        // Bukkit raises PlayerInteractAtEntityEvent, a subclass, for the same click, so only the
        // base event is handled.
        if (box == null || e instanceof PlayerInteractAtEntityEvent) {
            return;
        }
        // Off-hand clicks are dropped, so a single right-click reaches use() once.
        if (e.getHand() != EquipmentSlot.HAND || !box.equals(e.getRightClicked().getUniqueId())) {
            return;
        }
        e.setCancelled(true); // the hitbox itself does nothing
        final UUID id = e.getPlayer().getUniqueId();
        // Only the UUID crosses to the event thread; no Bukkit objects are carried over.
        ctx.onEventThread(() -> use(id));
    }

    /**
     * Crouched shortcut: use the crate by sneaking next to it instead of clicking the hitbox.
     * A quick check against {@link #spotX}/{@link #spotZ} here, then the exact check against
     * the crate on the event thread, with the player's position passed in as values.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSneak(final PlayerToggleSneakEvent e) {
        // Acts only when the player starts sneaking, not when they stop, and only while there is a
        // hitbox.
        if (!e.isSneaking() || hitboxId == null) {
            return;
        }
        final Player pl = e.getPlayer();
        final Location at = pl.getLocation();
        // Position values are copied here so the event-thread task never touches the Player.
        final String world = at.getWorld().getName();
        final double x = at.getX();
        final double y = at.getY();
        final double z = at.getZ();
        // A square box on X and Z only. For example, with a reach of 2.5, offsets of 2 and 2.4
        // pass while 2.6 fails; height is left to crate.near.
        if (!world.equals(spotWorld)
            || Math.abs(x - spotX) > SNEAK_REACH || Math.abs(z - spotZ) > SNEAK_REACH) {
            return;
        }
        final UUID id = pl.getUniqueId();
        ctx.onEventThread(() -> {
            // crate is re-checked because the task runs later on the event thread.
            if (crate != null && crate.near(world, x, y, z, SNEAK_REACH)) {
                use(id);
            }
        });
    }

    private boolean ours(final Inventory top) {
        // Requires a CrateHolder with this event's id, so crates from other events are ignored.
        return top.getHolder(false) instanceof CrateHolder h && h.eventId().equals(ctx.id());
    }

    /**
     * Every click while our crate is the top inventory, whichever inventory was clicked.
     * Everything {@link CrateClicks#allowed} does not allow is cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onClick(final InventoryClickEvent e) {
        // Keyed on the top inventory, so clicks in the player's own inventory, such as
        // shift-clicks, are filtered while the crate is open.
        final Inventory top = e.getView().getTopInventory();
        if (!ours(top)) {
            return;
        }
        // Whether the click landed in the crate itself is passed along, since CrateClicks decides
        // per action.
        if (!CrateClicks.allowed(e.getAction(), Objects.equals(e.getClickedInventory(), top))) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrag(final InventoryDragEvent e) {
        final Inventory top = e.getView().getTopInventory();
        // The crate's size lets dragAllowed tell which raw slots belong to the crate.
        if (ours(top) && !CrateClicks.dragAllowed(e.getRawSlots(), top.getSize())) {
            e.setCancelled(true);
        }
    }

    /** Tracks which players have our crate open, so onEnd can close it for them. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onOpen(final InventoryOpenEvent e) {
        // With ignoreCancelled, only opens that actually went through are tracked.
        if (ours(e.getInventory())) viewers.add(e.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onClose(final InventoryCloseEvent e) {
        // Cancelled closes are handled too, so a viewer is never left in the set.
        if (ours(e.getInventory())) viewers.remove(e.getPlayer().getUniqueId());
    }

    /** Projectiles fired by our guards are tracked like the guards themselves. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGuardProjectile(final ProjectileLaunchEvent e) {
        // Only entity shooters are matched; blocks and other sources are skipped.
        if (e.getEntity().getShooter() instanceof Entity shooter
            && guardIds.contains(shooter.getUniqueId())) {
            ctx.track(e.getEntity());
        }
    }

    /** Slime guards don't split into untracked children. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onGuardSplit(final SlimeSplitEvent e) {
        if (guardIds.contains(e.getEntity().getUniqueId())) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onGuardDeath(final EntityDeathEvent e) {
        // When guard drops are allowed, the death is left untouched.
        if (!s.guards().drops() && guardIds.contains(e.getEntity().getUniqueId())) {
            e.getDrops().clear(); // guard drops are disabled in the settings
            e.setDroppedExp(0);
        }
    }
}
