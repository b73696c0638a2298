package com.gartatro.worldrumblelite.event;

import com.gartatro.worldrumblelite.abuse.AbuseRules;
import com.gartatro.worldrumblelite.abuse.PresenceTracker;
import com.gartatro.worldrumblelite.location.LocationService;
import com.gartatro.worldrumblelite.platform.Scheduling;
import com.gartatro.worldrumblelite.reward.RewardService;

import java.util.function.Supplier;
import java.util.logging.Logger;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.Plugin;

/** The framework-owned handles that event runs receive. */
public record EventServices(
        Plugin plugin,
        Scheduling scheduling,
        Logger logger,
        NamespacedKey entityTag,
        PresenceTracker presence,
        Supplier<AbuseRules> abuse,
        RewardService rewards,
        LocationService locations,
        Supplier<Announcements> announcements) {
}
