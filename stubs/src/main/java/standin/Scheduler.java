// Stand-in for the server's API: the stand-in server's main thread, its tick loop and every scheduler on it.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Every task, including those given to the Folia global and region schedulers, runs on one main
 * thread from one queue, so region ownership never matters here, unlike Folia, where a region's
 * tasks run on the thread that owns that region.
 */
final class Scheduler implements BukkitScheduler, GlobalRegionScheduler, RegionScheduler, AsyncScheduler {
    private static final long TICK_NANOS = 50_000_000L;
    private static final AtomicLong SEQ = new AtomicLong();

    final class Task implements BukkitTask, ScheduledTask, Comparable<Task> {
        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final Runnable retired;
        final Entities.Base owner;
        final long period;
        final long seq = SEQ.incrementAndGet();
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Consumer<ScheduledTask> body, Runnable retired, Entities.Base owner, long period) {
            this.plugin = plugin; this.body = body; this.retired = retired; this.owner = owner; this.period = period;
        }

        /**
         * Only sets a flag that is checked before each run, and returns nothing, whereas Paper's
         * ScheduledTask.cancel reports a CancelledState.
         */
        @Override public void cancel() { cancelled = true; }

        @Override public int compareTo(Task o) {
            return due != o.due ? Long.compare(due, o.due) : Long.compare(seq, o.seq);
        }
    }

    private final StandInServer server;
    private final PriorityQueue<Task> queue = new PriorityQueue<>();
    private final LinkedBlockingQueue<Task> incoming = new LinkedBlockingQueue<>();
    private final ExecutorService async;
    private volatile long tick;
    private volatile boolean running;
    private Thread main;

    Scheduler(StandInServer server) {
        this.server = server;
        AtomicInteger n = new AtomicInteger();
        async = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "Async Worker #" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    boolean isMain() { return Thread.currentThread() == main; }

    void start() {
        running = true;
        main = new Thread(this::loop, "Server thread");
        main.setDaemon(true);
        main.start();
    }

    void stop() throws InterruptedException {
        running = false;
        incoming.add(new Task(null, t -> { }, null, null, 0));
        main.join(10_000);
        async.shutdown();
        async.awaitTermination(5, TimeUnit.SECONDS);
    }

    private void loop() {
        long next = System.nanoTime();
        try {
            while (running) {
                long now = System.nanoTime();
                if (now >= next) {
                    tick++;
                    next = Math.max(next + TICK_NANOS, now - TICK_NANOS * 20);
                    drain();
                    continue;
                }
                Task t = incoming.poll(next - now, TimeUnit.NANOSECONDS);
                if (t != null) {
                    queue.add(t);
                    drain();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs every task that is due, including those queued for now while this runs. */
    private void drain() {
        while (running) {
            for (Task t; (t = incoming.poll()) != null; ) queue.add(t);
            Task head = queue.peek();
            if (head == null || head.due > tick) return;
            queue.poll();
            runTask(head);
        }
    }

    private void runTask(Task t) {
        if (t.cancelled || (t.plugin != null && !t.plugin.isEnabled())) return;
        if (t.owner != null && !t.owner.isValid()) {
            t.cancelled = true;
            if (t.retired != null) guarded(t, t.retired);
            return;
        }
        guarded(t, () -> t.body.accept(t));
        if (t.period > 0 && !t.cancelled) {
            t.due = tick + t.period;
            queue.add(t);
        }
    }

    private void guarded(Task t, Runnable code) {
        try {
            code.run();
        } catch (Throwable e) {
            String who = t.plugin == null ? null : t.plugin.getName();
            Out.log(server.out, Level.WARNING, who, "A task of " + (who == null ? "the server" : who) + " threw an exception", e);
        }
    }

    /** Queues a task on the main thread; a delay of 0 runs in the tick being drained, or the next one. */
    Task add(Plugin plugin, Consumer<ScheduledTask> body, Runnable retired, Entities.Base owner, long delay, long period) {
        if (plugin != null && !plugin.isEnabled()) {
            throw new IllegalStateException(plugin.getName() + " tried to schedule a task while disabled");
        }
        Task t = new Task(plugin, body, retired, owner, period);
        t.due = tick + Math.max(0, delay);
        incoming.add(t);
        return t;
    }

    private Task addAsync(Plugin plugin, Consumer<ScheduledTask> body) {
        if (!plugin.isEnabled()) throw new IllegalStateException(plugin.getName() + " tried to schedule a task while disabled");
        Task t = new Task(plugin, body, null, null, 0);
        async.execute(() -> {
            if (!t.cancelled && plugin.isEnabled()) guarded(t, () -> t.body.accept(t));
        });
        return t;
    }

    private static long atLeastOne(long ticks, String what) {
        if (ticks < 1) throw new IllegalArgumentException(what + " must be at least 1 tick, got " + ticks);
        return ticks;
    }

    private void bukkitOnly() {
        if (server.folia) throw new UnsupportedOperationException("The Bukkit scheduler is not supported on Folia");
    }

    // ---- Bukkit scheduler (not on Folia)

    @Override public BukkitTask runTask(Plugin p, Runnable r) { bukkitOnly(); return add(p, t -> r.run(), null, null, 0, 0); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { bukkitOnly(); return add(p, t -> r.run(), null, null, delay, 0); }
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) {
        bukkitOnly();
        // A period of zero or less becomes 1, so the task always repeats; Bukkit also turns 0 into
        // 1 but treats a negative period as run once.
        return add(p, t -> r.run(), null, null, delay, Math.max(1, period));
    }
    /**
     * Runs on a fixed pool of two daemon threads, so at most two asynchronous tasks of all
     * plug-ins run at once, unlike CraftBukkit's pool, which grows as needed.
     */
    @Override public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { bukkitOnly(); return addAsync(p, t -> r.run()); }

    // ---- Paper's global, region and async schedulers

    @Override public void execute(Plugin p, Runnable r) { add(p, t -> r.run(), null, null, 0, 0); }
    @Override public ScheduledTask runDelayed(Plugin p, Consumer<ScheduledTask> task, long delay) {
        return add(p, task, null, null, atLeastOne(delay, "delay"), 0);
    }
    @Override public ScheduledTask runAtFixedRate(Plugin p, Consumer<ScheduledTask> task, long delay, long period) {
        return add(p, task, null, null, atLeastOne(delay, "delay"), atLeastOne(period, "period"));
    }
    /**
     * The location is ignored and the task joins the same global queue as the overload without
     * one, where Folia would run it on the region that owns that location.
     */
    @Override public void execute(Plugin p, Location at, Runnable r) { execute(p, r); }
    @Override public ScheduledTask runDelayed(Plugin p, Location at, Consumer<ScheduledTask> task, long delay) {
        return runDelayed(p, task, delay);
    }
    @Override public ScheduledTask runAtFixedRate(Plugin p, Location at, Consumer<ScheduledTask> task, long delay, long period) {
        return runAtFixedRate(p, task, delay, period);
    }
    @Override public ScheduledTask runNow(Plugin p, Consumer<ScheduledTask> task) { return addAsync(p, task); }

    /** An entity's scheduler: its tasks stop, and are retired, once the entity is gone. */
    EntityScheduler of(Entities.Base e) {
        return new EntityScheduler() {
            @Override public ScheduledTask run(Plugin p, Consumer<ScheduledTask> task, Runnable retired) {
                return e.isValid() ? add(p, task, retired, e, 0, 0) : null;
            }
            @Override public ScheduledTask runDelayed(Plugin p, Consumer<ScheduledTask> task, Runnable retired, long delay) {
                return e.isValid() ? add(p, task, retired, e, atLeastOne(delay, "delay"), 0) : null;
            }
            @Override public ScheduledTask runAtFixedRate(Plugin p, Consumer<ScheduledTask> task, Runnable retired,
                                                          long delay, long period) {
                return e.isValid() ? add(p, task, retired, e, atLeastOne(delay, "delay"), atLeastOne(period, "period")) : null;
            }
        };
    }
}
