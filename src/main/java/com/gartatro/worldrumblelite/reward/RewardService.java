/*
 * Routes reward grants to players: deliver stamps each grant as a mail with one source and time.
 * When the player is offline it stores the mails in the mailbox and saves the store; otherwise it
 * hands them to the inventory in a task scheduled on the player's entity. Whatever the inventory
 * rejects is mailed with only the leftover amount. claim drains the mailbox the same way, and
 * onJoin reminds players who still have mail waiting.
 */
package com.gartatro.worldrumblelite.reward;

import com.gartatro.worldrumblelite.config.Messages;
import com.gartatro.worldrumblelite.platform.Scheduling;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Delivers a player's {@link Grant}s: straight to their inventory when they
 * are online (scheduled on the player's entity), into the {@link Mailbox}
 * otherwise, and anything that does not fit a full inventory also lands in
 * the mailbox.
 */
public final class RewardService implements Listener {

    private final Scheduling scheduling;
    private final MailboxStore store;
    private final Supplier<Messages> messages;
    private final Logger logger;

    public RewardService(Scheduling scheduling, MailboxStore store,
                         Supplier<Messages> messages, Logger logger) {
        this.scheduling = scheduling;
        this.store = store;
        this.messages = messages;
        this.logger = logger;
    }

    public Mailbox mailbox() {
        return store.mailbox();
    }

    /**
     * Gives one roll's grants to a player, or mails them when offline.
     * Inventory work is scheduled on the player's entity.
     */
    public void deliver(UUID id, List<Grant> grants, String source) {
        if (grants.isEmpty()) {
            return;
        }
        // All grants of one delivery share this timestamp, so their mails keep one creation time
        // however they are later split.
        long now = System.currentTimeMillis();
        List<Mailbox.Mail> pending = new ArrayList<>();
        for (Grant grant : grants) {
            pending.add(new Mailbox.Mail(grant, source, now));
        }
        Player player = Bukkit.getPlayer(id);
        // Bukkit.getPlayer yields null for a player who is not online, so every grant goes
        // straight to the mailbox and the store is saved at once.
        if (player == null) {
            store.mailbox().add(id, pending);
            store.save();
            return;
        }
        scheduling.onEntity(player, () -> {
            // The player may have left between scheduling and running the task; this check mails
            // the grants instead of giving them to an offline inventory.
            if (!player.isOnline()) {
                store.mailbox().add(id, pending);
                store.save();
                return;
            }
            List<Mailbox.Mail> left = giveNow(player, pending);
            // Only a partial delivery writes the store and messages the player; the count sent is
            // the player's whole mailbox size, not just this roll's leftovers.
            if (!left.isEmpty()) {
                store.mailbox().add(id, left);
                store.save();
                messages.get().send(player, "mailbox.stored",
                        Messages.p("count", store.mailbox().count(id)));
            }
        });
    }

    /**
     * Empties the player's mail stash into their inventory.
     * Anything that still does not fit stays in the stash.
     */
    public void claim(Player player) {
        UUID id = player.getUniqueId();
        // The stashed mails are taken out here, and the ones that could not be placed are handed
        // back with putBack below.
        List<Mailbox.Mail> mails = store.mailbox().take(id);
        if (mails.isEmpty()) {
            messages.get().send(player, "mailbox.empty");
            return;
        }
        List<Mailbox.Mail> left = giveNow(player, mails);
        store.mailbox().putBack(id, left);
        // If the leftovers equal the taken mails, nothing was placed and the save is skipped.
        if (!left.equals(mails)) {
            store.save();
        }
        // given counts only mails that fully fit: five mails with two partly left gives 3, since a
        // partly placed mail counts as left.
        int given = mails.size() - left.size();
        if (left.isEmpty()) {
            messages.get().send(player, "mailbox.claimed",
                    Messages.p("count", given));
        } else {
            messages.get().send(player, "mailbox.claimed-partly",
                    Messages.p("count", given), Messages.p("left", left.size()));
        }
    }

    /** Puts mails into the inventory; returns those that did not fit. */
    private List<Mailbox.Mail> giveNow(Player player, List<Mailbox.Mail> mails) {
        List<Mailbox.Mail> left = new ArrayList<>();
        for (Mailbox.Mail mail : mails) {
            // giveItem returns how many items overflowed; a mail of 64 with 10 overflowing comes
            // back as a mail of 10, with its source and creation time kept.
            int notGiven = giveItem(player, mail.grant());
            if (notGiven > 0) {
                left.add(new Mailbox.Mail(mail.grant().withAmount(notGiven),
                        mail.source(), mail.created()));
            }
        }
        return left;
    }

    /** Adds a grant's stacks; returns how many items did not fit. */
    private int giveItem(Player player, Grant item) {
        List<ItemStack> stacks = ItemStacks.of(item);
        // An empty stack list means the material is not an item here; the grant is dropped with a
        // warning and counts as given, so it never sits in the mailbox.
        if (stacks.isEmpty()) {
            logger.warning("Skipping reward item '" + item.material()
                    + "': not an item on this server version.");
            return 0;
        }
        int notGiven = 0;
        for (ItemStack stack : stacks) {
            // addItem returns the stacks it could not place; summing their amounts gives this
            // stack's shortfall.
            Map<Integer, ItemStack> overflow =
                    player.getInventory().addItem(stack);
            for (ItemStack o : overflow.values()) {
                notGiven += o.getAmount();
            }
        }
        return notGiven;
    }

    /** Nudges players with mail waiting, three seconds after they join. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        // This count only decides whether to schedule; the delayed task reads it again, since the
        // mail may have been claimed in between.
        int waiting = store.mailbox().count(e.getPlayer().getUniqueId());
        if (waiting > 0) {
            Player player = e.getPlayer();
            // 60 ticks is three seconds at the normal rate of twenty ticks per second.
            scheduling.entityLater(player, () -> {
                int remaining = store.mailbox().count(player.getUniqueId());
                if (player.isOnline() && remaining > 0) {
                    messages.get().send(player, "mailbox.waiting",
                            Messages.p("count", remaining));
                }
            }, 60L);
        }
    }
}
