/*
 * Runs whole events through the plug-in: race and supply drop from start to end, the automatic
 * scheduler, rewards and mail across a restart. It also covers boss bars, zone visuals, idle and
 * shared-address filtering, and a Folia run. Each test tunes event files with set before start or
 * reload and moves players with join, move and click commands. It then awaits broadcast lines, or
 * polls entity and inventory listings until the expected state appears. makeTheSchedulerDue
 * reaches into the plug-in by reflection to force an automatic start without waiting for the real
 * interval.
 */
package com.gartatro.worldrumblelite.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Supplier;
import java.util.random.RandomGenerator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

/** Events running from start to end, through the plug-in on the stand-in server. */
class EventJobsTest extends JobTest {
    /**
     * Supply drop settings file, tuned by set in several tests.
     */
    private static final String DROP = "events/supplydrop.yml";
    /**
     * Prefix of the race's closing broadcast; the tests append the winner text to it.
     */
    private static final String OVER = "[WRL] Race is over. ";

    @Test // job 4
    void startSearchesAnnouncesCountsDownRunsAndTimesOut() throws Exception {
        // A 2 s announcement and 10 s run keep the whole cycle short enough to await.
        wrl.set(RACE, "announce-seconds", 2, "duration-seconds", 10).start();
        int mark = wrl.run("wrl start race");
        wrl.await(mark, "[WRL] Looking for a spot for race-1...");
        // The announced coordinates are captured to check their distance and to match them in the
        // list.
        Matcher at = Pattern.compile("\\[WRL] Race at world (-?\\d+) (-?\\d+) (-?\\d+) starts in 2s\\.")
                .matcher(wrl.await(mark, "[WRL] Race at world "));
        assertTrue(at.matches(), at::toString);
        // Horizontal distance from the origin uses x and z only. The 290–1510 bounds leave 10
        // blocks of slack around the 300–1500 search radius.
        double fromSpawn = Math.hypot(Integer.parseInt(at.group(1)), Integer.parseInt(at.group(3)));
        assertTrue(fromSpawn > 290 && fromSpawn < 1510, "at " + fromSpawn + " blocks from spawn");
        assertTrue(wrl.out("wrl list").contains(
                "world " + at.group(1) + " " + at.group(2) + " " + at.group(3) + ")"));
        wrl.await(mark, "[WRL] Race (race-1) is announced.");
        wrl.await(mark, "[WRL] Race starts in ");
        wrl.await(mark, "[WRL] Race has started! 10s to go.");
        // No player is online to reach the goal, so the race times out with no winner.
        wrl.await(mark, OVER + "Nobody won.");
        assertTrue(wrl.out("wrl list").contains("No event is running."));
    }

    @Test // job 13
    void theSchedulerStartsAnEventWhenDueWithEnoughPlayers() throws Exception {
        // One player is below the two-player minimum, so the forced due time leads to a skip with
        // its reason.
        wrl.start().run("join Alice");
        int mark = wrl.mark();
        makeTheSchedulerDue();
        wrl.await(mark, "[INFO] [WorldRumbleLite] Skipped an automatic event: TOO_FEW_PLAYERS");
        // Bob brings the count to two, so the next due time starts an event marked automatic.
        wrl.run("join Bob 10.0.0.2");
        mark = wrl.mark();
        makeTheSchedulerDue();
        wrl.await(mark, " (automatic)");
        assertTrue(wrl.await(mark, " starts in ").contains(" at world "));
    }

    /** Replaces the plug-in's scheduler clock by one that is due now. */
    private static void makeTheSchedulerDue() throws Exception {
        // The service comes from the plug-in's public scheduler() method, and its private schedule
        // supplier and clock fields are opened for reading and writing.
        Plugin plugin = Bukkit.getPluginManager().getPlugin("WorldRumbleLite");
        Object service = plugin.getClass().getMethod("scheduler").invoke(plugin);
        Field schedule = service.getClass().getDeclaredField("schedule");
        Field clock = service.getClass().getDeclaredField("clock");
        schedule.setAccessible(true);
        clock.setAccessible(true);
        // Types come from the plug-in's own class loader so the new clock's class matches the
        // field's; a copy from another loader would be rejected by Field.set.
        ClassLoader loader = plugin.getClass().getClassLoader();
        // The new IntervalClock reuses the service's current schedule and starts two hours back,
        // which puts the next run in the past.
        Object due = loader.loadClass("com.gartatro.worldrumblelite.schedule.IntervalClock")
                .getConstructor(loader.loadClass("com.gartatro.worldrumblelite.schedule.Schedule"), Instant.class,
                        RandomGenerator.class)
                .newInstance(((Supplier<?>) schedule.get(service)).get(), Instant.now().minus(Duration.ofHours(2)),
                        new Random());
        // The swap happens under the service's monitor, so it cannot interleave with any code that
        // synchronizes on the service.
        synchronized (service) {
            clock.set(service, due);
        }
    }

    @Test // job 14
    void theRacePlacesArrivalsInOrderAndEndsWhenFull() throws Exception {
        // With two places the race ends on the second arrival, and three players let a third be
        // left out.
        wrl.set(RACE, "announce-seconds", 0, "settings.places", 2).start()
                .run("join Alice 10.0.0.1", "join Bob 10.0.0.2", "join Carol 10.0.0.3");
        int mark = wrl.run("wrl start race world 100 70 100", "move Alice 100 70 100");
        wrl.await(mark, "[WRL] Alice reached the Race goal in place 1 (");
        // Bob stands about 3.2 blocks from the centre, which still counts as reaching the goal.
        mark = wrl.run("move Bob 99 70 103");
        wrl.await(mark, "[WRL] Bob reached the Race goal in place 2 (");
        wrl.await(mark, OVER + "Winner: Alice");
        wrl.await(mark, "#1 Alice");
        wrl.await(mark, "#2 Bob");
        // The winner also sees a title naming them.
        wrl.await(mark, "[Alice] title: Race | Alice wins!");
        // Carol never moved, so she is never placed.
        wrl.assertNone(0, "Carol reached");
    }

    @Test // job 15
    void theSupplyDropFallsUnlocksOpensAndEmpties() throws Exception {
        // Short fall, unlock, exclusive and linger times keep the run quick. One husk guard
        // without drops makes the kill check exact. Alice and Bob stand next to the landing spot.
        wrl.set(DROP, "announce-seconds", 0, "duration-seconds", 60, "settings.fall.seconds", 3,
                "settings.unlock.seconds", 2, "settings.unlock.exclusive-seconds", 5, "settings.linger-seconds", 5,
                "settings.guards.count", 1, "settings.guards.types", List.of("HUSK"), "settings.guards.drops", false)
                .start().run("join Alice 10.0.0.1", "join Bob 10.0.0.2", "move Alice 101 70 100", "move Bob 100 70 101");
        int mark = wrl.run("wrl start supplydrop world 100 70 100");
        // Entity listings end with this tag for everything this event spawned.
        String tag = " worldrumblelite:event=supplydrop-1";
        // While falling, the crate shows both wool and barrel displays; after landing, only the
        // barrel is left.
        assertTrue(wrl.poll("entities", "block=WHITE_WOOL" + tag).contains("block=BARREL" + tag));
        wrl.await(mark, "[WRL] Supply Drop landed at 100 70 100: ");
        String landed = wrl.out("entities");
        assertTrue(landed.contains("block=BARREL" + tag) && !landed.contains("WHITE_WOOL"), landed);
        String crate = wrl.entity("INTERACTION ", "event=supplydrop-1");
        // Clicking before the unlock shows the lock timer, and the guard dies without drops
        // because drops are off.
        mark = wrl.run("click Alice " + crate, "kill " + wrl.entity("HUSK ", "name=\"Crate Guard\""));
        wrl.await(mark, "[Alice] actionbar: Locked, opens in ");
        wrl.await(mark, "[kill] HUSK drops: none; exp 0");
        wrl.await(mark, "[WRL] The crate is unlocked! First to open it wins.");
        // Alice opens first, so during the exclusive time Bob is refused and shown her remaining
        // hold.
        mark = wrl.run("click Alice " + crate, "click Bob " + crate);
        wrl.await(mark, "[Alice] opened inventory: Supply Drop (27 slots)");
        wrl.await(mark, "[WRL] Alice opened the crate: ");
        wrl.await(mark, "[Bob] actionbar: Alice has it for ");
        wrl.assertNone(mark, "[Bob] opened inventory");
        // Each numbered stack in Alice's look output is taken as a filled crate slot; there must
        // be some, but fewer than 27.
        Matcher stack = Pattern.compile(" (\\d+): [A-Z_]+ x").matcher(wrl.out("look Alice"));
        List<Integer> slots = new ArrayList<>();
        while (stack.find()) slots.add(Integer.parseInt(stack.group(1)));
        assertTrue(!slots.isEmpty() && slots.size() < 27, slots::toString);
        // The lowest unused slot number is found so that placing an item there checks the put
        // refusal.
        int free = 0;
        while (slots.contains(free)) free++;
        assertTrue(wrl.out("put Alice " + free).contains("[Alice] click cancelled"));
        mark = wrl.mark();
        // Taking every stack empties the crate, which ends the event with Alice as winner.
        for (int slot : slots) assertTrue(wrl.out("take Alice " + slot).startsWith("[Alice] took "));
        wrl.await(mark, "[WRL] The crate is empty.");
        wrl.await(mark, "[WRL] Supply Drop is over. Winner: Alice");
        // After lingering, every tagged entity must be removed.
        wrl.pollUntil("entities", out -> !out.contains(tag));

        // Contested mode with a 2 s capture and no timer. Alice and Bob are both near, so the
        // crate starts contested.
        wrl.set(DROP, "settings.unlock.mode", "contested", "settings.unlock.capture-seconds", 2, "settings.unlock.seconds", 0);
        wrl.run("wrl reload");
        mark = wrl.run("wrl start supplydrop world 100 70 100");
        wrl.await(mark, "[WRL] The crate is unlocked! Hold the zone alone for 2s to open it.");
        wrl.await(mark, "[WRL] The crate is contested!");
        // Moving Bob away leaves Alice alone, so she captures 1/2, then 2/2, and the crate opens
        // for her.
        mark = wrl.run("move Bob 0 69 0");
        wrl.await(mark, "[Alice] actionbar: Capturing 1/2");
        wrl.await(mark, "[WRL] Alice opened the crate: ");
        wrl.await(mark, "[Alice] opened inventory: Supply Drop (27 slots)");
    }

    @Test // job 16
    void rewardsGoToInventoriesOrToMailThatSurvivesARestart() throws Exception {
        wrl.set(RACE, "announce-seconds", 0, "settings.places", 2).start()
                .run("join Alice 10.0.0.1", "join Bob 10.0.0.2", "join Dave 10.0.0.3");
        // Dave stops 20 blocks off the goal, and Bob reaches it first.
        int mark = wrl.run("wrl start race world 100 70 100", "move Dave 100 70 120", "move Bob 100 70 100");
        wrl.await(mark, "[WRL] Bob reached the Race goal in place 1");
        // Bob quits before the race ends, so his prize goes to the mail. Alice's arrival fills the
        // second place and ends the race.
        mark = wrl.run("quit Bob", "move Alice 100 70 100");
        wrl.await(mark, OVER + "Winner: Bob");
        // Alice gets her emeralds, and Dave, who never arrived, still gets bread.
        wrl.poll("look Alice", "[look] Alice inventory: EMERALD x");
        wrl.poll("look Dave", "[look] Dave inventory: BREAD x");
        Path mailbox = wrl.data.resolve("mailbox.yml");
        // Waits up to 100 × 100 ms for the mailbox file to hold the golden apples, since the save
        // is not immediate.
        for (int i = 0; i < 100 && !(Files.exists(mailbox) && Files.readString(mailbox).contains("GOLDEN_APPLE")); i++) {
            PluginRun.pause(100);
        }
        assertTrue(Files.exists(mailbox) && Files.readString(mailbox).contains("DIAMOND"), "Bob's mail is not saved");
        // A restart must keep Bob's mail, which shows it was read back from the file.
        wrl.stop();
        wrl.start();
        long joined = System.currentTimeMillis();
        wrl.await(wrl.run("join Bob 10.0.0.2"), "[Bob] chat: [WRL] You have 2 rewards waiting. Use /wrl claim.");
        // The reminder must come at least 2.5 s after the join.
        assertTrue(System.currentTimeMillis() - joined >= 2500, "the reminder came too early");
        wrl.await(wrl.run("as Bob wrl claim"), "[Bob] chat: [WRL] You collected 2 rewards.");
        String bob = wrl.out("look Bob");
        assertTrue(bob.contains("DIAMOND x3 \"Race Prize\"") && bob.contains("GOLDEN_APPLE x2"), bob);
    }

    @Test // job 17
    void bossBarsShowArrowDistanceTimeStatusAndTheOtherWorld() throws Exception {
        // Alice stays at the spawn, and Bob stands 10 blocks on the +z side of the goal.
        wrl.set(RACE, "announce-seconds", 1, "duration-seconds", 30).start()
                .run("join Alice", "join Bob 10.0.0.2", "move Bob 100.5 70 110.5");
        int mark = wrl.run("wrl start race world 100 70 100");
        // Alice at the origin is √(100² + 100²) ≈ 141 m away, off to one side. Bob, facing yaw 0
        // toward +z, has the goal behind him, hence ⬇ 10m.
        wrl.await(mark, "[Alice] bossbar shown: Race | ⬉ 141m | starts in 1s");
        wrl.await(mark, "[Bob] bossbar shown: Race | ⬇ 10m | starts in 1s");
        wrl.poll("look Alice", "[look] Alice bossbar: Race | ⬉ 141m | Arrived: 0/3 | ");
        // Yaw −45 faces +x and +z, straight at the goal, so Alice's arrow turns to ⬆.
        wrl.run("move Alice 0.5 69 0.5 world -45");
        wrl.poll("look Alice", "[look] Alice bossbar: Race | ⬆ 141m | Arrived: 0/3 | ");
        // In another world the bar names the event's world instead of an arrow and distance.
        wrl.run("move Alice 0 45 0 world_nether");
        wrl.poll("look Alice", "[look] Alice bossbar: Race | in world | Arrived: 0/3 | ");
    }

    @Test // job 18
    void theZoneVisualIsDrawnAndRemovedAtTheEnd() throws Exception {
        // Both runs use a 1 s announcement so the visual appears soon after the start.
        wrl.set(RACE, "announce-seconds", 1).start();
        long withBeam = ringAndBeam("race-1");
        // A beam height of 0 removes the beam, and the reload applies it to the second race.
        wrl.set(RACE, "zone.beam-height", 0).run("wrl reload");
        long withoutBeam = ringAndBeam("race-2");
        // The beam adds exactly one block display, and the ring alone needs at least 12.
        assertTrue(withoutBeam >= 12 && withBeam == withoutBeam + 1, withBeam + " and " + withoutBeam + " block displays");
    }

    /** Checks one race's visual while it runs and after it is stopped; returns its block display count. */
    private long ringAndBeam(String id) {
        // Waits for the start, then polls until particles are listed. It checks the label text
        // display, stops the race and waits until no tagged entity remains.
        wrl.await(wrl.run("wrl start race world 100 70 100"), "[WRL] Race has started!");
        String tag = " worldrumblelite:event=" + id;
        String out = wrl.poll("entities", "DUST=");
        assertTrue(out.lines().anyMatch(l -> l.startsWith("[entity] TEXT_DISPLAY ") && l.contains(" text=\"Race")
                && l.endsWith(tag)), out);
        wrl.await(wrl.run("wrl stop"), "[WRL] Race was cancelled.");
        wrl.pollUntil("entities", entities -> !entities.contains(tag));
        // Counts the lime glass displays from the listing taken while the race ran.
        return out.lines().filter(l -> l.startsWith("[entity] BLOCK_DISPLAY ")
                && l.endsWith(" block=LIME_STAINED_GLASS" + tag)).count();
    }

    @Test // job 21
    void idlePlayersAndSharedAddressesAreNotPlacedOrRewarded() throws Exception {
        // Alice is moved to the goal before the start and then stays idle past the 2 s AFK limit.
        // Carol and Dave share the address 10.0.0.9.
        wrl.set("config.yml", "anti-abuse.afk-seconds", 2)
                .set(RACE, "announce-seconds", 3, "duration-seconds", 10, "settings.places", 3).start()
                .run("join Alice 10.0.0.1", "join Bob 10.0.0.2", "join Carol 10.0.0.9", "join Dave 10.0.0.9",
                        "move Alice 100 70 100");
        int mark = wrl.run("wrl start race world 100 70 100");
        wrl.await(mark, "[WRL] Race has started!");
        wrl.await(wrl.run("move Bob 100 70 101"), "[WRL] Bob reached the Race goal in place 1");
        wrl.await(wrl.run("move Carol 101 70 100"), "[WRL] Carol reached the Race goal in place 2");
        // Dave shares Carol's address, so his arrival is not placed.
        wrl.run("move Dave 101 70 101");
        // Only two of three places fill, so the race ends when its time runs out, with Bob as
        // winner.
        wrl.await(mark, OVER + "Winner: Bob");
        wrl.assertNone(mark, "Alice reached");
        wrl.assertNone(mark, "Dave reached");
        wrl.poll("look Carol", "[look] Carol inventory: EMERALD x");
        // Dave gets no reward at all.
        assertTrue(wrl.out("look Dave").contains("[look] Dave inventory: empty"));
        wrl.set(DROP, "announce-seconds", 0, "settings.fall.seconds", 2, "settings.unlock.seconds", 0).run("wrl reload");
        mark = wrl.run("wrl start supplydrop world 100 70 100");
        wrl.await(mark, "[WRL] The crate is unlocked!");
        // The same idle Alice is refused at the supply drop crate as well, with AFK given as the
        // reason.
        wrl.run("click Alice " + wrl.entity("INTERACTION ", "event=supplydrop-2"));
        wrl.await(mark, "[Alice] actionbar: You cannot open it: you are AFK");
    }

    @Test // job 22
    void onFoliaAnEventRunsToTheEnd() throws Exception {
        // start(true) runs the server as Folia, and one place lets a single arrival end the race.
        wrl.set(RACE, "announce-seconds", 0, "settings.places", 1).start(true).run("join Alice");
        // Teleporting Alice to the event puts her inside the goal, so she wins without moving.
        int mark = wrl.run("wrl start race world 100 70 100", "wrl tp Alice");
        wrl.await(mark, "[Alice] teleported to world 100.5 70.1 100.5");
        wrl.await(mark, OVER + "Winner: Alice");
        wrl.poll("look Alice", "DIAMOND x3 \"Race Prize\"");
        // The prize went straight into her inventory, so no mail waits.
        wrl.await(wrl.run("as Alice wrl claim"), "[Alice] chat: [WRL] You have no rewards waiting.");
        wrl.await(wrl.run("wrl diag race"), "Attempts: ");
        wrl.assertNone(0, "[WARNING]");
    }
}
