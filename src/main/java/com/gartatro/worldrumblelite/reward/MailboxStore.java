/*
 * Owns the Mailbox and moves it between memory and a YAML file, where the mail lives under a
 * top-level mail section. save snapshots the mailbox and writes it on an async task, while saveNow
 * writes on the caller's thread. Both pass the snapshot to flush through the pending reference, so
 * every write uses the newest snapshot and a burst of saves becomes few writes. The file is
 * replaced through a temporary sibling.
 */
package com.gartatro.worldrumblelite.reward;

import com.gartatro.worldrumblelite.config.Yamls;
import com.gartatro.worldrumblelite.platform.Scheduling;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** Persists the {@link Mailbox} to its YAML file. */
public final class MailboxStore {

    private final Path file;
    private final Scheduling scheduling;
    private final Logger logger;
    private final Mailbox mailbox = new Mailbox();
    /**
     * Holds the newest snapshot not yet written, or null when nothing is waiting; while it is
     * non-null, a flush is on its way to take it.
     */
    private final AtomicReference<Map<String, Object>> pending = new AtomicReference<>();

    public MailboxStore(Path file, Scheduling scheduling, Logger logger) {
        this.file = file;
        this.scheduling = scheduling;
        this.logger = logger;
    }

    public Mailbox mailbox() {
        return mailbox;
    }

    /** Loads the file, returning the problems for the log. A missing file is an empty mailbox. */
    public List<String> load() {
        List<String> problems = new ArrayList<>();
        // No file means nothing to load: no problems are reported and the mailbox stays unchanged.
        if (!Files.isRegularFile(file)) {
            return problems;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException | InvalidConfigurationException ex) {
            // Keep the broken file for inspection, then start empty.
            Path backup = file.resolveSibling(file.getFileName() + ".broken-" + System.currentTimeMillis());
            try {
                // The timestamp in the backup name keeps earlier broken copies from being
                // overwritten.
                Files.copy(file, backup);
            } catch (IOException ignored) {
                // best effort
            }
            logger.log(
                    Level.SEVERE,
                    file.getFileName() + " is unreadable; starting with an empty mailbox. A copy was kept as "
                            + backup.getFileName(),
                    ex);
            // On this path the mailbox is left untouched and no per-entry problems are reported.
            return problems;
        }
        mailbox.load(Yamls.toMap(yaml.getConfigurationSection("mail")), problems);
        return problems;
    }

    /** Writes the mail asynchronously, coalescing callers that pile up while a write is pending. */
    public void save() {
        // The snapshot is taken and claimed under one lock, so a stale snapshot cannot replace a newer one.
        synchronized (mailbox) {
            // If a snapshot was already pending, its queued flush has not run yet and will take
            // this newer one instead. So three saves in quick succession queue one task, which
            // writes the third snapshot.
            if (pending.getAndSet(mailbox.serialize()) != null) {
                return;
            }
        }
        scheduling.async(this::flush);
    }

    /** Writes the mail synchronously on the calling thread. */
    public void saveNow() {
        synchronized (mailbox) {
            // This overwrites any pending snapshot, so an async flush queued earlier finds null
            // and skips its write.
            pending.set(mailbox.serialize());
        }
        flush();
    }

    /**
     * Synchronized on the store, so an async flush and saveNow never write at the same time;
     * whichever enters second takes whatever snapshot is newest at that moment, or nothing.
     */
    private synchronized void flush() {
        Map<String, Object> snapshot = pending.getAndSet(null);
        if (snapshot != null) {
            write(render(snapshot));
        }
    }

    private static String render(Map<String, Object> mail) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.options().setHeader(List.of(
                "WorldRumbleLite reward mailbox: rewards waiting for /wrl claim. Edit only while the server is stopped."));
        // The snapshot goes under mail, the same section that load reads.
        yaml.createSection("mail", mail);
        return yaml.saveToString();
    }

    private void write(String data) {
        try {
            Files.createDirectories(file.getParent());
            // Writing to a .tmp sibling and then moving it over the file means a failed write
            // leaves the previous file whole.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, data, StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ex) {
            // Failures are only logged; the snapshot has already been cleared, and the next save
            // serializes the whole mailbox again anyway.
            logger.log(Level.SEVERE, "Could not save " + file.getFileName(), ex);
        }
    }
}
