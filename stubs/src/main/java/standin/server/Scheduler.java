// Stand-in launcher for the Minecraft server (Bukkit/Spigot): part of the console server that runs the plugins; not the real server.
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** The main thread ticking at 20 ticks/s, the tasks due on it, and the async pool. Console jobs run between ticks. */
final class Scheduler implements BukkitScheduler {
    private static final long TICK_NANOS = 50_000_000L;
    private final StandInServer server;
    final Thread mainThread;
    final ExecutorService async;
    private final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final PriorityQueue<Task> tasks = new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.next).thenComparingInt(t -> t.id));
    private final AtomicInteger ids = new AtomicInteger();
    private volatile long currentTick;
    private volatile boolean running = true;

    Scheduler(StandInServer server) {
        this.server = server;
        AtomicInteger n = new AtomicInteger();
        this.async = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "Craft Scheduler Thread - " + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        this.mainThread = new Thread(this::loop, "Server thread");
        mainThread.setDaemon(true);
        mainThread.start();
    }

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Runnable job;
                try {
                    job = jobs.poll(wait, TimeUnit.NANOSECONDS);
                } catch (InterruptedException e) {
                    continue;
                }
                if (job != null) job.run();
                continue;
            }
            tick();
            next += TICK_NANOS;
            if (System.nanoTime() - next > 1_000_000_000L) next = System.nanoTime() + TICK_NANOS;
        }
    }

    boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    /** Runs r on the main thread and waits for it (inline when already on it). */
    void onMain(Runnable r) {
        if (isPrimaryThread()) {
            r.run();
            return;
        }
        CompletableFuture<Void> f = new CompletableFuture<>();
        jobs.add(() -> {
            try {
                r.run();
                f.complete(null);
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        try {
            f.join();
        } catch (CompletionException e) {
            if (e.getCause() instanceof RuntimeException re) throw re;
            if (e.getCause() instanceof Error er) throw er;
            throw e;
        }
    }

    /** One tick: advances the time and runs (or hands to the pool) every task now due, in order. Main thread only. */
    void tick() {
        long t = ++currentTick;
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            while (!tasks.isEmpty() && tasks.peek().next <= t) due.add(tasks.poll());
        }
        for (Task task : due) {
            if (task.cancelled) continue;
            if (task.period > 0) {
                task.next = t + task.period;
                synchronized (tasks) {
                    tasks.add(task);
                }
            }
            if (task.sync) task.runSafely();
            else async.execute(task::runSafely);
        }
    }

    void stopLoop() {
        running = false;
        jobs.add(() -> {});
    }

    private BukkitTask schedule(Plugin plugin, Runnable r, boolean sync, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (r == null) throw new IllegalArgumentException("Task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        Task task = new Task(ids.incrementAndGet(), plugin, r, sync, period);
        // An asynchronous one-shot with no delay goes to the pool at once in this stub, while
        // Bukkit queues it and starts it on the next tick like any other task.
        if (!sync && delay <= 0 && period < 0) {
            async.execute(task::runSafely);
            return task;
        }
        task.next = currentTick + Math.max(1, delay);
        synchronized (tasks) {
            tasks.add(task);
        }
        return task;
    }

    private static long timerPeriod(long period) { return period == 0 ? 1 : (period < 0 ? -1 : period); }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 0, -1); }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, false, 0, -1); }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, true, delay, -1); }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, true, delay, timerPeriod(period)); }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, Math.max(1, delay), timerPeriod(period));
    }

    /**
     * Tasks handed straight to the pool are never in the queue, so cancelling by id or by plugin
     * cannot reach them here, unlike Bukkit, which cancels any pending task; only the task's own
     * cancel() still sets the flag that runSafely checks.
     */
    public void cancelTask(int taskId) {
        synchronized (tasks) {
            tasks.removeIf(t -> {
                if (t.id == taskId) t.cancelled = true;
                return t.id == taskId;
            });
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            tasks.removeIf(t -> {
                if (t.owner == plugin) t.cancelled = true;
                return t.owner == plugin;
            });
        }
    }

    void cancelAll() {
        synchronized (tasks) {
            tasks.forEach(t -> t.cancelled = true);
            tasks.clear();
        }
    }

    final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable runnable;
        final boolean sync;
        final long period;
        long next;
        volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable runnable, boolean sync, long period) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
        }

        void runSafely() {
            if (cancelled) return;
            try {
                runnable.run();
            } catch (Throwable t) {
                server.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getDescription().getFullName() + " generated an exception", t);
            }
        }

        @Override
        public boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() { cancelTask(id); cancelled = true; }
    }
}
