/*
 * Checks three things about Mailbox: where put-back mail goes in the order, how it copes with bad
 * saved data, and a serialize-then-load round trip. Mail compares by value, so tests build equal
 * Mail objects with the helper instead of keeping the originals.
 */
package com.gartatro.worldrumblelite.reward;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class MailboxTest {

    /**
     * One player id is shared by every test; each test makes its own Mailbox.
     */
    private static final UUID P = UUID.randomUUID();

    private static Mailbox.Mail mail(String material, int amount) {
        // The created time is 1000 plus the amount, so two mails with the same item and amount are
        // equal.
        return new Mailbox.Mail(new Grant(material, amount, "", List.of()), "race", 1000L + amount);
    }

    @Test
    void putBackGoesAheadOfNewMail() {
        Mailbox box = new Mailbox();
        box.add(P, List.of(mail("DIRT", 3)));
        // Put-back mail goes ahead of mail already waiting, in its own order.
        box.putBack(P, List.of(mail("STONE", 1), mail("BREAD", 2)));
        assertEquals(List.of(mail("STONE", 1), mail("BREAD", 2), mail("DIRT", 3)), box.take(P));
    }

    @Test
    void loadSkipsBadPartsAndKeepsTheRest() {
        UUID other = UUID.randomUUID();
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("not-a-player", List.of(Map.of("item", "STONE", "amount", 1)));
        root.put(other.toString(), "text");
        // Seven problems are expected: the key that is not a uuid, the plain-text value, and five
        // bad entries in P's list (text, amount 0, no item, a blank item, amount 1.5). Only the
        // BREAD mail, which has every field, is kept.
        root.put(P.toString(), List.of("text", Map.of("item", "STONE", "amount", 0), Map.of("amount", 2),
                Map.of("item", " ", "amount", 1), Map.of("item", "STONE", "amount", 1.5),
                Map.of("item", "BREAD", "amount", 5, "source", "race", "created", 1005L)));
        List<String> problems = new ArrayList<>();
        Mailbox box = new Mailbox();
        box.load(root, problems);
        assertEquals(7, problems.size(), problems.toString());
        assertEquals(1, box.total());
        assertEquals(List.of(mail("BREAD", 5)), box.take(P));
    }

    @Test
    void serializeThenLoadGivesTheSameMail() {
        // The second mail has a non-empty third and fourth Grant value, so the round trip covers
        // them too.
        List<Mailbox.Mail> mails = List.of(mail("DIRT", 64),
                new Mailbox.Mail(new Grant("DIAMOND", 2, "<gold>Prize", List.of("first", "place")), "drop", 7L));
        Mailbox box = new Mailbox();
        box.add(P, mails);
        List<String> problems = new ArrayList<>();
        Mailbox copy = new Mailbox();
        copy.load(box.serialize(), problems);
        assertTrue(problems.isEmpty(), problems.toString());
        // After the load, take gives the mails back in the order they were added.
        assertEquals(mails, copy.take(P));
    }
}
