package com.gartatro.worldrumblelite.events.supplydrop;

import com.gartatro.worldrumblelite.reward.RewardTable;

/**
 * One rarity bucket: how likely it is, and what it holds.
 *
 * @param name   the tier's display name.
 * @param weight relative chance this tier is the one dropped.
 * @param table  the items.
 */
record LootTier(String name, int weight, RewardTable table) { }
