/*
 * Checks AbuseRules: the AFK verdict turns exactly when afkSeconds have passed since the last
 * move, zero turns the AFK check off, and an empty section gives the defaults.
 */
package com.gartatro.worldrumblelite.abuse;

import static org.junit.jupiter.api.Assertions.*;

import com.gartatro.worldrumblelite.config.ConfigView;
import java.util.ArrayList;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class AbuseRulesTest {

    private static final PlayerSnapshot STILL =
            new PlayerSnapshot(UUID.randomUUID(), "A", "", "world", 0, 64, 0, 0, 0, 1_000);

    @Test
    void afkAfterAfkSecondsWithoutMoving() {
        AbuseRules rules = new AbuseRules(true, 60);
        // lastMoved is 1,000 ms and the limit is 60,000 ms: 60,999 − 1,000 = 59,999 is still OK,
        // while 61,000 − 1,000 = 60,000 reaches the limit, so the bound is inclusive.
        assertEquals(AbuseRules.Verdict.OK, rules.check(STILL, 60_999));
        assertEquals(AbuseRules.Verdict.AFK, rules.check(STILL, 61_000));
    }

    @Test
    void zeroTurnsAfkOff() {
        // With afkSeconds 0 the first test in check fails, so even this very large gap since the
        // last move gives OK.
        assertEquals(AbuseRules.Verdict.OK, new AbuseRules(true, 0).check(STILL, Long.MAX_VALUE / 2));
    }

    @Test
    void parseDefaults() {
        AbuseRules rules = AbuseRules.parse(ConfigView.empty("config.yml", new ArrayList<>()));
        assertTrue(rules.onePerIp());
        assertEquals(180, rules.afkSeconds());
    }
}
