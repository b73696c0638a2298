/*
 * The shared anti-abuse settings from config.yml's anti-abuse section: the AFK rule that check
 * applies to a snapshot, and whether only one reward goes to each IP address.
 */
package com.gartatro.worldrumblelite.abuse;

import com.gartatro.worldrumblelite.config.ConfigView;

/**
 * @param onePerIp   one placement and reward per IP address
 * @param afkSeconds seconds without moving or turning after which a player is not eligible; 0 is off
 */
public record AbuseRules(boolean onePerIp, int afkSeconds) {

    /** Why a player is or is not eligible; the lower-case name picks the reason message. */
    public enum Verdict {
        OK, AFK;

        public boolean ok() {
            return this == OK;
        }
    }

    public static AbuseRules parse(ConfigView s) {
        return new AbuseRules(s.bool("one-per-ip", true), s.integer("afk-seconds", 180, 0, 86_400));
    }

    public Verdict check(PlayerSnapshot player, long now) {
        return afkSeconds > 0 && now - player.lastMoved() >= afkSeconds * 1000L ? Verdict.AFK : Verdict.OK;
    }
}
