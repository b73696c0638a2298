/*
 * Drives the plug-in through its /wrl commands on a running test server via JobTest's wrl handle.
 * Each test edits data files with set or write, starts the server and issues console or player
 * commands. It then checks the text those commands produce. out returns a command's output
 * directly, while run returns a log mark from which await waits for a line and assertNone forbids
 * one. contains and lacks check several substrings at once and print the whole output on failure.
 */
package com.gartatro.worldrumblelite.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The /wrl commands, the files and the language, through the plug-in on the stand-in server. */
class CommandJobsTest extends JobTest {

    /**
     * Stops at the first missing text and quotes the full output, so the failure shows what
     * actually came back.
     */
    private static void contains(String output, String... texts) {
        for (String text : texts) assertTrue(output.contains(text), "no '" + text + "' in:\n" + output);
    }

    /**
     * Mirror of contains: fails on the first text that does appear.
     */
    private static void lacks(String output, String... texts) {
        for (String text : texts) assertFalse(output.contains(text), "'" + text + "' in:\n" + output);
    }

    @Test // job 1
    void enableWritesTheDefaultFilesAndDisableSavesTheMailbox() throws Exception {
        wrl.start();
        // Each default file written on first enable must match its build resource text exactly;
        // the file name doubles as the failure message.
        for (String file : List.of("config.yml", "lang/en.yml", "lang/es.yml", RACE, "events/supplydrop.yml",
                "lang/race/en.yml", "lang/race/es.yml", "lang/supplydrop/en.yml", "lang/supplydrop/es.yml")) {
            assertEquals(Files.readString(Path.of("target/classes", file)), Files.readString(wrl.data.resolve(file)), file);
        }
        wrl.await(0, "[INFO] [WorldRumbleLite] Enabling WorldRumbleLite");
        contains(wrl.out("wrl help"), "WorldRumbleLite commands:");
        // An enable with default files must log no warning at all.
        wrl.assertNone(0, "[WARNING]");
        // mailbox.yml is absent while running and appears only after stop, so the mailbox is
        // written on disable.
        assertFalse(Files.exists(wrl.data.resolve("mailbox.yml")));
        wrl.stop();
        assertTrue(Files.exists(wrl.data.resolve("mailbox.yml")));
        wrl.await(0, "[INFO] [WorldRumbleLite] Disabling WorldRumbleLite");
        // A config.yml that cannot be read: the plug-in says so and is disabled. Its own run, since
        // the SEVERE line it logs is meant here.
        PluginRun broken = new PluginRun(dir.resolve("broken")).write("config.yml", "language: [en\n").start();
        // The unclosed bracket in language makes config.yml unreadable YAML, which must disable
        // the plug-in.
        broken.await(0, "[SEVERE] [WorldRumbleLite] Cannot read ");
        broken.await(0, " The plug-in is disabled.");
        // Even when disabled, /wrl answers, with a refusal instead of help.
        contains(broken.out("wrl help"), "Cannot run /wrl: WorldRumbleLite is disabled.");
        broken.stop();
    }

    @Test // job 2
    void helpListsOnlyWhatTheSenderMayUse() throws Exception {
        // Bob joins without op, so his help holds only player commands. The console sees the admin
        // commands but not claim and bar.
        wrl.start().run("join Bob");
        String player = wrl.out("as Bob wrl help");
        contains(player, "[Bob] chat: WorldRumbleLite commands:", "/wrl list ", "/wrl claim ", "/wrl bar ");
        lacks(player, "/wrl start", "/wrl stop", "/wrl tp", "/wrl diag", "/wrl reload");
        String console = wrl.out("wrl help");
        contains(console, "/wrl list ", "/wrl start ", "/wrl stop ", "/wrl tp ", "/wrl diag ", "/wrl reload ");
        lacks(console, "/wrl claim", "/wrl bar");
    }

    @Test // job 3
    void listShowsTypesTheActiveEventAndTheNextStart() throws Exception {
        // With the supply drop disabled, the list marks it with - and race with +. With nobody
        // online, the next-start line mentions the 2-player minimum.
        wrl.set("events/supplydrop.yml", "enabled", false).start();
        contains(wrl.out("wrl list"), "+ race Race", "- supplydrop Supply Drop (disabled)", "No event is running.",
                "Next automatic event in ", "(needs 2 players online).");
        // Once started, the list names the instance id and its phase (announcing) plus the
        // location.
        wrl.run("wrl start race world 100 70 100");
        contains(wrl.out("wrl list"), "Now: Race (race-1, announcing, ", " left, world 100 70 100)",
                "Next automatic event in ");
    }

    @Test // job 5
    void startHereAtCoordinatesForcedAndRefused() throws Exception {
        // Alice joins as op and Bob without, to compare a permitted player with a refused one.
        wrl.set("events/supplydrop.yml", "enabled", false).start().run("join Alice op", "join Bob");
        contains(wrl.out("as Bob wrl start race"), "[Bob] chat: [WRL] You do not have permission.");
        // The console cannot use here, because that keyword needs a player's position.
        contains(wrl.out("wrl start race here"), "[WRL] Only players can do that.");
        contains(wrl.out("wrl list extra"), "[WRL] Usage: /wrl list");
        contains(wrl.out("wrl list"), "No event is running.");
        // here takes Alice's own position, which the broadcast reports as world 0 69 0.
        int mark = wrl.run("as Alice wrl start race here");
        wrl.await(mark, "[Alice] chat: [WRL] Starting race-1 at the given spot.");
        wrl.await(mark, "[WRL] Race at world 0 69 0 starts in");
        contains(wrl.out("as Alice wrl start race here"), "[Alice] chat: [WRL] Event race-1 is already running. Stop it first.");
        contains(wrl.out("wrl start nope"), "[WRL] Unknown event type nope. Types: race, supplydrop");
        // A disabled type is refused unless force is added.
        contains(wrl.out("wrl start supplydrop"), "[WRL] supplydrop is disabled. Add force to start it anyway.");
        wrl.await(wrl.run("wrl stop"), "[WRL] Race was cancelled.");
        // With force, the disabled type starts. The id counter carries on from race-1 to
        // supplydrop-2, so ids count across all types.
        mark = wrl.run("wrl start supplydrop world 100 70 -50 force");
        wrl.await(mark, "[WRL] Starting supplydrop-2 at the given spot.");
        wrl.await(mark, "[WRL] Supply Drop at world 100 70 -50 starts in");
        contains(wrl.out("wrl start race world 1 70 1"), "[WRL] Event supplydrop-2 is already running.");
        contains(wrl.out("wrl start race nowhere 1 70 1"), "[WRL] Unknown world: nowhere");
        // A non-number coordinate gets its own message, separate from an unknown world.
        contains(wrl.out("wrl start race world 1 high 1"), "[WRL] Coordinates must be numbers inside the world.");
    }

    @Test // job 6
    void stopCancelsTheEvent() throws Exception {
        wrl.start();
        // stop with nothing running is refused, both before the first event and after a stop.
        contains(wrl.out("wrl stop"), "[WRL] No event is running.");
        wrl.run("wrl start race world 100 70 100");
        // A stop gives both the sender's reply and the event's cancellation broadcast.
        int mark = wrl.run("wrl stop");
        wrl.await(mark, "[WRL] The event was stopped.");
        wrl.await(mark, "[WRL] Race was cancelled.");
        contains(wrl.out("wrl list"), "No event is running.");
        contains(wrl.out("wrl stop"), "[WRL] No event is running.");
    }

    @Test // job 7
    void tpTeleportsToTheEvent() throws Exception {
        wrl.start().run("join Alice op", "join Bob");
        contains(wrl.out("as Alice wrl tp"), "[Alice] chat: [WRL] No event location yet.");
        wrl.run("wrl start race world 200 70 200");
        // The teleport lands on the block centre, a little above it: 200 70 200 becomes 200.5 70.1
        // 200.5.
        wrl.await(wrl.run("as Alice wrl tp"), "[Alice] teleported to world 200.5 70.1 200.5");
        // The console may teleport another player, and it names the target in its reply.
        int mark = wrl.run("wrl tp Bob");
        wrl.await(mark, "[WRL] Teleporting Bob to race-1.");
        wrl.await(mark, "[Bob] teleported to world 200.5 70.1 200.5");
        contains(wrl.out("wrl tp Nobody"), "[WRL] Player not online: Nobody");
    }

    @Test // job 8
    void diagReportsTheSearch() throws Exception {
        wrl.start();
        int mark = wrl.run("wrl diag race");
        wrl.await(mark, "Location check for race");
        wrl.await(mark, "World world, mode random, radius 300-1500, zone 6");
        // The whole returned line must match, and at least one spot must be found.
        Matcher result = Pattern.compile("Attempts: (\\d+), spots found: (\\d+)").matcher(wrl.await(mark, "Attempts: "));
        assertTrue(result.matches() && Integer.parseInt(result.group(2)) > 0, result::toString);
        wrl.await(mark, "Example spot: ");
        wrl.await(mark, "The search looks healthy.");
        // Pointing the search at world_nether and reloading makes the ceiling appear as a
        // rejection reason with a count and a sample at 0 0. It also brings a hint and no example
        // spot.
        wrl.set("config.yml", "location-defaults.world", "world_nether");
        wrl.await(wrl.run("wrl reload"), "[WRL] Reloaded.");
        mark = wrl.run("wrl diag race");
        wrl.await(mark, "World world_nether, mode random");
        assertTrue(wrl.await(mark, "world has a ceiling").matches("- \\d+ world has a ceiling"));
        wrl.await(mark, "  at 0 0: world has a ceiling");
        wrl.await(mark, "Hint: set world to one without a ceiling.");
        wrl.assertNone(mark, "Example spot");
    }

    @Test // job 9
    void reloadCountsProblemsAndKeepsTheOldSettingsOnABrokenFile() throws Exception {
        wrl.start();
        contains(wrl.out("wrl reload"), "[WRL] Reloaded.");
        // A zone radius of 500 counts as one problem in events/race.yml, yet the reload still
        // applies.
        wrl.set(RACE, "zone.radius", 500);
        int mark = wrl.run("wrl reload");
        wrl.await(mark, "[WRL] Reloaded with 1 problems; see the console.");
        wrl.await(mark, "[WARNING] [WorldRumbleLite] events/race.yml");
        // The unclosed bracket makes the file unreadable. The reload fails and the list keeps the
        // old display names, so Renamed never appears.
        wrl.write(RACE, "display-name: Renamed Race\nzone: [radius: 6\n");
        mark = wrl.run("wrl reload");
        wrl.await(mark, "[WRL] Reload failed; the old settings are kept. See the console.");
        wrl.await(mark, "[WARNING] [WorldRumbleLite] Cannot read ");
        String list = wrl.out("wrl list");
        contains(list, "+ race Race", "+ supplydrop Supply Drop");
        lacks(list, "Renamed");
    }

    @Test // job 10
    void claimMovesMailIntoTheInventoryAndKeepsWhatDoesNotFit() throws Exception {
        // Bob's id is the offline-mode UUID derived from his name, so mail written before start is
        // keyed to the player who joins later.
        UUID bob = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8));
        wrl.write("mailbox.yml", "mail:\n  " + bob + ":\n  - {item: DIAMOND, amount: 3, name: Gift, source: Test, created: 1}\n"
                + "  - {item: GOLDEN_APPLE, amount: 2, source: Test, created: 1}\n");
        wrl.start().run("join Bob", "join Carol");
        // Every slot but one is full, so the golden apples do not fit.
        Inventory inventory = Bukkit.getPlayerExact("Bob").getInventory();
        // The stone stacks fill every slot but one, as the comment above requires.
        inventory.addItem(new ItemStack(Material.STONE, (inventory.getSize() - 1) * 64));
        // The diamonds take the one free slot and the apples stay in the mail, so the reply counts
        // one of each.
        wrl.await(wrl.run("as Bob wrl claim"), "[Bob] chat: [WRL] You collected 1 rewards; 1 still wait. Free some space.");
        String look = wrl.out("look Bob");
        contains(look, "DIAMOND x3 \"Gift\"");
        lacks(look, "GOLDEN_APPLE");
        // Emptying slot 0 makes room, so the second claim moves the apples.
        inventory.setItem(0, null);
        wrl.await(wrl.run("as Bob wrl claim"), "[Bob] chat: [WRL] You collected 1 rewards.");
        contains(wrl.out("look Bob"), "GOLDEN_APPLE x2");
        wrl.await(wrl.run("as Bob wrl claim"), "[Bob] chat: [WRL] You have no rewards waiting.");
        // Carol never had mail, so she gets the same reply as Bob after emptying his.
        wrl.await(wrl.run("as Carol wrl claim"), "[Carol] chat: [WRL] You have no rewards waiting.");
    }

    @Test // job 11
    void barHidesAndShowsTheBossBars() throws Exception {
        wrl.start().run("join Alice");
        // A joined player is shown the event's boss bar as soon as it starts.
        int mark = wrl.run("wrl start race world 100 70 100");
        wrl.await(mark, "[Alice] bossbar shown: Race");
        // Each /wrl bar toggles the bar for that player only and answers with the new state.
        mark = wrl.run("as Alice wrl bar");
        wrl.await(mark, "[Alice] chat: [WRL] Event bar hidden.");
        wrl.await(mark, "[Alice] bossbar hidden: Race");
        mark = wrl.run("as Alice wrl bar");
        wrl.await(mark, "[Alice] chat: [WRL] Event bar shown.");
        wrl.await(mark, "[Alice] bossbar shown: Race");
    }

    @Test // job 12
    void tabCompletesBySenderAndPosition() throws Exception {
        wrl.start().run("join Alice op", "join Bob");
        // Bob gets only player commands, the console only admin ones, and op Alice both, in that
        // order.
        contains(wrl.out("tab Bob wrl "), "[tab] help, list, claim, bar");
        contains(wrl.out("tab console wrl "), "[tab] help, list, start, stop, tp, diag, reload");
        contains(wrl.out("tab Alice wrl "), "[tab] help, list, claim, bar, start, stop, tp, diag, reload");
        contains(wrl.out("tab console wrl st"), "[tab] start, stop");
        contains(wrl.out("tab console wrl start "), "[tab] race, supplydrop");
        contains(wrl.out("tab console wrl diag s"), "[tab] supplydrop");
        // World names and force follow the type. here is offered only to a player, and after here
        // only force remains.
        contains(wrl.out("tab Alice wrl start race "), "[tab] here, force, world, world_nether");
        contains(wrl.out("tab console wrl start race "), "[tab] force, world, world_nether");
        contains(wrl.out("tab Alice wrl start race here "), "[tab] force");
        // Bob may not start events, so no suggestion is made.
        assertEquals("[tab]", wrl.out("tab Bob wrl start "));
    }

    @Test // job 19
    void languageSpanishAndPerEventTexts() throws Exception {
        // announce-seconds 0 starts the race at once, so Alice's move lands during play.
        wrl.set(RACE, "announce-seconds", 0).start().run("join Alice");
        contains(wrl.out("wrl help"), "WorldRumbleLite commands:");
        wrl.set("config.yml", "language", "es");
        // The language takes effect with the reload, so the reload reply itself is already
        // Spanish.
        contains(wrl.out("wrl reload"), "[WRL] Recargado.");
        contains(wrl.out("wrl help"), "Comandos de WorldRumbleLite:", "/wrl reload - recarga los archivos");
        int mark = wrl.run("wrl start race world 100 70 100", "move Alice 100 70 100");
        // Event texts are translated too, including the arrival broadcast.
        wrl.await(mark, "[WRL] Alice llegó a la meta de Race en el puesto 1");
    }

    @Test // job 20
    void protectionKeepsEventsOutAndDiagNamesTheGuards() throws Exception {
        wrl.start();
        int mark = wrl.run("wrl diag race");
        wrl.await(mark, "Protection: none");
        wrl.await(mark, "The search looks healthy.");
        // The WorldGuard region covers the whole 300–1500 search ring, and the GriefPrevention
        // claim lies far outside it. After the reload, diag names both plug-ins and counts
        // protected rejections.
        wrl.run("region arena world -1600 -1600 1600 1600", "claim world 5000 5000 5010 5010", "wrl reload");
        mark = wrl.run("wrl diag race");
        wrl.await(mark, "Protection: WorldGuard, GriefPrevention");
        assertTrue(wrl.await(mark, " protected").matches("- \\d+ protected"));
        wrl.await(mark, "Hint: lower claim-buffer");
        // Listing arena as allowed lets the search use that region, so no protected rejections
        // remain.
        wrl.set("config.yml", "protection.worldguard-allowed-regions", List.of("arena"));
        wrl.run("wrl reload");
        mark = wrl.run("wrl diag race");
        wrl.await(mark, "The search looks healthy.");
        wrl.assertNone(mark, "protected");
        // A claim over the same square blocks the search again without a reload; the allowed
        // WorldGuard regions do not exempt GriefPrevention claims.
        wrl.run("claim world -1600 -1600 1600 1600");
        mark = wrl.run("wrl diag race");
        assertTrue(wrl.await(mark, " protected").matches("- \\d+ protected"));
    }
}
