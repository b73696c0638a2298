/*
 * Holds per-player mail queues in a LinkedHashMap guarded by the instance monitor. Rewards arrive
 * through add and leave through take; anything a player could not receive returns through putBack
 * at the front of the queue. serialize and load convert to and from the plain map stored on disk.
 * MailboxStore also locks on this object so it can take snapshots.
 */
package com.gartatro.worldrumblelite.reward;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The pending reward mail: a list per player, FIFO, until it is taken. Mail put back goes ahead of anything
 * that arrived in the meantime, so the order survives. Every method is synchronized so several threads may
 * add while the store serializes.
 */
public final class Mailbox {

    /** One Grant waiting, with its source and when it was added (ms). */
    public record Mail(Grant grant, String source, long created) {}

    /**
     * A player has an entry only while mail is waiting: take removes it, and add, putBack and load
     * never store an empty list.
     */
    private final Map<UUID, List<Mail>> boxes = new LinkedHashMap<>();

    public synchronized void add(UUID player, List<Mail> mails) {
        // Empty batches are ignored, so no empty list is ever created for a player.
        if (!mails.isEmpty()) {
            boxes.computeIfAbsent(player, k -> new ArrayList<>()).addAll(mails);
        }
    }

    /** Removes and returns everything waiting for a player. */
    public synchronized List<Mail> take(UUID player) {
        // Removing the entry hands the caller the stored list itself; the mailbox keeps no
        // reference to it afterwards.
        List<Mail> out = boxes.remove(player);
        return out == null ? List.of() : out;
    }

    /** Puts unclaimed mail back, ahead of anything that arrived in the meantime, so order survives. */
    public synchronized void putBack(UUID player, List<Mail> mails) {
        if (mails.isEmpty()) {
            return;
        }
        // Example: putting back [A, B] while [C] has arrived gives [A, B, C].
        List<Mail> merged = new ArrayList<>(mails);
        List<Mail> current = boxes.remove(player);
        if (current != null) {
            merged.addAll(current);
        }
        boxes.put(player, merged);
    }

    public synchronized int count(UUID player) {
        List<Mail> m = boxes.get(player);
        return m == null ? 0 : m.size();
    }

    public synchronized int total() {
        return boxes.values().stream().mapToInt(List::size).sum();
    }

    /** Player UUID to a list of plain maps: the document stored on disk. */
    public synchronized Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        boxes.forEach((id, mails) -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Mail m : mails) {
                // Each entry is the Grant's own serialized map plus source and created, so load
                // can pass the same map straight back to Grant.deserialize.
                Map<String, Object> e = new LinkedHashMap<>(m.grant().serialize());
                e.put("source", m.source());
                e.put("created", m.created());
                list.add(e);
            }
            out.put(id.toString(), list);
        });
        return out;
    }

    /** Replaces the contents from the stored document, problems collected in the list instead of thrown. */
    public synchronized void load(Map<String, Object> root, List<String> problems) {
        // Clearing first makes load a full replacement; a bad key or entry drops only itself,
        // never the rest.
        boxes.clear();
        root.forEach((key, raw) -> {
            UUID id;
            try {
                id = UUID.fromString(key);
            } catch (IllegalArgumentException ex) {
                problems.add("mailbox.yml: '" + key + "' is not a player id; skipped");
                return;
            }
            if (!(raw instanceof List<?> list)) {
                problems.add("mailbox.yml: " + key + " is not a list; skipped");
                return;
            }
            List<Mail> mails = new ArrayList<>();
            for (Object o : list) {
                if (!(o instanceof Map<?, ?> m)) {
                    problems.add("mailbox.yml: an entry of " + key + " is not a section; skipped");
                    continue;
                }
                // Only IllegalArgumentException from building the entry is caught; that entry is
                // reported and the rest of the list still loads.
                try {
                    Object created = m.get("created");
                    mails.add(new Mail(
                            Grant.deserialize(m),
                            m.get("source") == null ? "" : String.valueOf(m.get("source")),
                            created instanceof Number n ? n.longValue() : 0L));
                } catch (IllegalArgumentException ex) {
                    problems.add("mailbox.yml: an entry of " + key + " is unreadable (" + ex.getMessage()
                            + "); skipped");
                }
            }
            // A player whose entries were all unreadable gets no entry at all.
            if (!mails.isEmpty()) {
                boxes.put(id, mails);
            }
        });
    }
}
