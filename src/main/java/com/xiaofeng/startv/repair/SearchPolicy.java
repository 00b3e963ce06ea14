/*
 * Searches a list of libraries on at most two pooled workers that pull libraries one at a time
 * from a shared cursor, merge results by key and push each batch to a listener. Every state change
 * runs in a synchronized method, and listener calls happen while that lock is held. start may be
 * called once. The search finishes when all libraries complete, the distinct-key count reaches the
 * limit, the deadline passes or the pool rejects a worker; after that, or after cancellation,
 * nothing more is published.
 */
package com.xiaofeng.startv.repair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs a bounded parallel search over libraries, publishing deduplicated results
 * while the caller's guard stays current.
 */
public final class SearchPolicy<LibraryType, ItemType> {
    /**
     * key gives each item's deduplication identity; cancel is called each time requests are
     * stopped.
     */
    public interface Backend<LibraryType, ItemType> {
        List<ItemType> search(LibraryType library) throws Exception;
        String key(ItemType item);
        void cancel();
    }

    public interface Listener<ItemType> {
        void update(Update<ItemType> update);
    }

    public interface Guard {
        boolean current();
    }

    /**
     * results counts distinct keys accepted so far, while added holds only this batch's new items.
     */
    public static final class Update<ItemType> {
        public final List<ItemType> added;
        public final int total, completed, failed, results;
        public final boolean finished, timedOut, limited, busy;

        Update(List<ItemType> added, int total, int completed, int failed, int results,
               boolean finished, boolean timedOut, boolean limited, boolean busy) {
            this.added = added; this.total = total; this.completed = completed; this.failed = failed;
            this.results = results; this.finished = finished; this.timedOut = timedOut;
            this.limited = limited; this.busy = busy;
        }
    }

    private final List<LibraryType> libraries;
    private final Backend<LibraryType, ItemType> backend;
    private final Listener<ItemType> listener;
    private final Guard guard;
    /**
     * Based on nanoTime, so changes to the wall clock do not move the deadline; for example, 5000
     * ms adds 5,000,000,000 ns.
     */
    private final long deadline;
    private final int resultLimit;
    private final Set<String> keys = new HashSet<String>();
    private final List<FutureTask<Void>> tasks = new ArrayList<FutureTask<Void>>();
    /**
     * cursor is the index of the next library to hand out; completed includes failed libraries.
     */
    private int cursor, completed, failed;
    private boolean finished, cancelled, timedOut, limited, busy;
    private ThreadPoolExecutor executor;

    public SearchPolicy(List<LibraryType> libraries, Backend<LibraryType, ItemType> backend,
                        Listener<ItemType> listener, Guard guard, long timeoutMs, int resultLimit) {
        if (timeoutMs <= 0 || resultLimit <= 0) {
            throw new IllegalArgumentException("搜索限制必须为正数");
        }
        this.libraries = new ArrayList<LibraryType>(libraries);
        this.backend = backend;
        this.listener = listener;
        this.guard = guard;
        this.deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        this.resultLimit = resultLimit;
    }

    public synchronized void start(ThreadPoolExecutor executor) {
        if (this.executor != null) throw new IllegalStateException("搜索已经开始");
        this.executor = executor;
        // If the guard is already stale, this cancels the search and publishes nothing.
        if (!acceptsUpdates()) return;
        finished = libraries.isEmpty();
        // This is the initial zero-progress update; for an empty library list it is also the final
        // one, with finished set.
        publish(Collections.<ItemType>emptyList());
        // With a single library only one worker is created.
        for (int i = 0, n = Math.min(2, libraries.size()); i < n && !finished; i++) {
            FutureTask<Void> task = new FutureTask<Void>(new java.util.concurrent.Callable<Void>() {
                @Override public Void call() { runWorker(); return null; }
            });
            tasks.add(task);
            try {
                executor.execute(task);
            } catch (RejectedExecutionException stopped) {
                busy = true;
                finished = true;
                stopRequests();
                publish(Collections.<ItemType>emptyList());
                return;
            }
        }
    }

    /**
     * A library whose search throws counts as completed and failed with no items; LinkageError is
     * caught as well.
     */
    private void runWorker() {
        while (true) {
            LibraryType library = take();
            if (library == null) return;
            List<ItemType> found;
            try {
                found = backend.search(library);
            } catch (Exception | LinkageError rejected) {
                complete(Collections.<ItemType>emptyList(), true);
                continue;
            }
            complete(found, false);
        }
    }

    private synchronized LibraryType take() {
        if (!acceptsUpdates() || finished) return null;
        // Once the deadline has passed, no further library is handed out, and the timed-out update
        // is published.
        if (System.nanoTime() >= deadline) { expire(); return null; }
        if (cursor >= libraries.size()) return null;
        return libraries.get(cursor++);
    }

    private synchronized void complete(List<ItemType> found, boolean badLibrary) {
        if (!acceptsUpdates() || finished) return;
        // Results that arrive after the deadline are discarded and not counted.
        if (System.nanoTime() >= deadline) { expire(); return; }
        completed++;
        if (badLibrary) failed++;
        List<ItemType> added = new ArrayList<ItemType>();
        if (found != null) for (ItemType item : found) {
            if (item == null) continue;
            String key = backend.key(item);
            // keys.add returns false for a duplicate, so an item already seen is dropped.
            if (key == null || key.isEmpty() || !keys.add(key)) continue;
            added.add(item);
            // With a limit of 3 and 2 keys held, a batch of 4 new items adds one, sets limited,
            // and drops the other three.
            if (keys.size() >= resultLimit) { limited = true; break; }
        }
        finished = completed == libraries.size() || limited;
        // Only reaching the limit stops the in-flight requests here; on normal completion the
        // workers exit through take.
        if (limited) stopRequests();
        publish(added);
    }

    private void publish(List<ItemType> added) {
        listener.update(new Update<ItemType>(Collections.unmodifiableList(added), libraries.size(),
                completed, failed, keys.size(), finished, timedOut, limited, busy));
    }

    public synchronized void expire() {
        if (!acceptsUpdates() || finished) return;
        timedOut = finished = true;
        stopRequests();
        publish(Collections.<ItemType>emptyList());
    }

    /**
     * Cancelling publishes nothing, but after it every acceptsUpdates call returns false.
     */
    public synchronized void cancel() {
        if (cancelled) return;
        cancelled = true;
        stopRequests();
    }

    private void stopRequests() {
        backend.cancel();
        for (FutureTask<Void> task : tasks) {
            // cancel(true) interrupts a running worker, and remove drops a worker still waiting in
            // the pool queue.
            task.cancel(true);
            if (executor != null) executor.remove(task);
        }
    }

    public synchronized boolean acceptsUpdates() {
        // The guard is consulted on every call, and the first stale answer cancels the search
        // once.
        if (!cancelled && !guard.current()) cancel();
        return !cancelled;
    }
}
