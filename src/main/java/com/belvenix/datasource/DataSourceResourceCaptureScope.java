package com.belvenix.datasource;

import com.belvenix.log.Logger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A scope, on one thread, that captures the DataSources obtained from the DataSourceManager
 * while it is active, and returns them when the scope that owns them stops. A scope either
 * starts its own capture (it is then the owning, outermost scope) or joins the scope already
 * active on the thread, whose owner then manages what it captures. Within an owning scope one
 * DataSource instance is kept per name and handed out again.
 */
public class DataSourceResourceCaptureScope {

    private static Logger log = new Logger(DataSourceResourceCaptureScope.class.getName());

    /**
     * Per-thread stack of active scopes with the innermost at the head; push and peek both work at
     * the head.
     */
    private static final ThreadLocal<Deque<DataSourceResourceCaptureScope>> activeScopes =
        ThreadLocal.withInitial(ArrayDeque::new);

    protected final boolean isolated;
    protected DataSourceResourceCaptureScope owningScope;
    protected Thread ownerThread;
    protected Throwable activation;
    protected volatile boolean started = false;
    protected volatile boolean stopped = false;
    protected volatile boolean yielded = false;
    protected final Map<String, DataSource> managed = new LinkedHashMap<String, DataSource>();
    protected final List<Runnable> ownerStopCallbacks = new ArrayList<Runnable>();

    /** @param isolated true to start an own capture even when a scope is active on the thread */
    public DataSourceResourceCaptureScope(boolean isolated) {
        this.isolated = isolated;
    }

    /** The innermost active scope of the current thread, or null. */
    public static DataSourceResourceCaptureScope current() {
        return activeScopes.get().peek();
    }

    public void startCapturingResources() {
        // A scope starts once; a stopped scope cannot be started again either.
        if (started) throw new IllegalStateException("ResourceCaptureScope already started");
        DataSourceResourceCaptureScope outer = current();
        // A joining scope takes the outer scope's owner, so captures made in nested non-isolated
        // scopes all end up with the outermost one.
        owningScope = (!isolated && outer != null) ? outer.owningScope : this;
        ownerThread = Thread.currentThread();
        // Records only the call stack at activation, for getActivationDiagnostic.
        activation = new Throwable("activated");
        started = true;
        // Pushed last, so current() never returns a half-initialised scope.
        activeScopes.get().push(this);
    }

    /**
     * Stops capturing. An owning scope then runs its stop callbacks and returns every
     * DataSource it manages; a joined scope leaves them to its owner.
     */
    public void stopCapturingResources() {
        // Stopping twice does nothing.
        if (stopped) return;
        stopped = true;
        // remove rather than pop, so scopes stopped out of nesting order still take out the right
        // entry.
        activeScopes.get().remove(this);
        // A joined scope returns neither callbacks nor captures; its owner does that when it
        // stops.
        if (owningScope != this) return;
        List<Runnable> callbacks;
        // Callbacks are copied out and run outside the lock; a failing callback is logged and the
        // rest still run.
        synchronized (ownerStopCallbacks) {
            callbacks = new ArrayList<Runnable>(ownerStopCallbacks);
            ownerStopCallbacks.clear();
        }
        for (Runnable callback : callbacks) {
            try {
                callback.run();
            } catch (RuntimeException e) {
                log.warn("ResourceCaptureScope stop callback failed", e);
            }
        }
        List<DataSource> toFree;
        // Captures are returned only after the callbacks have run, again outside the lock.
        synchronized (managed) {
            toFree = new ArrayList<DataSource>(managed.values());
            managed.clear();
        }
        for (DataSource ds : toFree) {
            DataSourceManager.returnToPool(ds);
        }
    }

    /**
     * Leaves the thread's active scopes without stopping: the outer scope now active runs the
     * callback when its owner stops (or it runs now when there is none).
     */
    public void yieldToOuter(Runnable onOuterStop) {
        yielded = true;
        // Not marked stopped, so a later stopCapturingResources still carries out the owner's
        // duties.
        activeScopes.get().remove(this);
        DataSourceResourceCaptureScope outer = current();
        if (outer != null && outer.owningScope != null) {
            outer.owningScope.registerOwnerStopCallback(onOuterStop);
        } else {
            // With no outer scope the callback runs at once, on this thread.
            onOuterStop.run();
        }
    }

    public void registerOwnerStopCallback(Runnable callback) {
        // Before start owningScope is null, so callbacks registered then land on this scope
        // itself.
        DataSourceResourceCaptureScope owner = owningScope != null ? owningScope : this;
        synchronized (owner.ownerStopCallbacks) {
            owner.ownerStopCallbacks.add(callback);
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isYielded() {
        return yielded;
    }

    /** True when this scope owns its captures (no outer scope joined). */
    public boolean isOutermostScope() {
        return owningScope == this;
    }

    /** True when the owning scope is running and active on the current thread. */
    public boolean isOwningScopeActive() {
        DataSourceResourceCaptureScope owner = owningScope;
        // Also requires the owner to be on this thread's stack; a yielded owner is not active.
        return owner != null && !owner.stopped && owner.ownerThread == Thread.currentThread()
            && activeScopes.get().contains(owner);
    }

    public boolean owningScopeManages(DataSource ds) {
        DataSourceResourceCaptureScope owner = owningScope;
        if (owner == null) return false;
        // Every access to a managed map locks that map, the same lock stop uses.
        synchronized (owner.managed) {
            return owner.managed.containsValue(ds);
        }
    }

    /** The DataSource captured under this name by the owning scope, or null. */
    DataSource getManaged(String name) {
        DataSourceResourceCaptureScope owner = owningScope;
        if (owner == null) return null;
        synchronized (owner.managed) {
            return owner.managed.get(name);
        }
    }

    /** Hands the DataSource to the owning scope, which returns it when it stops. */
    void manage(String name, DataSource ds) {
        DataSourceResourceCaptureScope owner = owningScope;
        if (owner == null) return;
        synchronized (owner.managed) {
            // One instance per name; a later put under the same name replaces the earlier one.
            owner.managed.put(name, ds);
        }
    }

    /** Cleanup must run on the thread that owns the scope; fails fast otherwise. */
    public void checkOwnerThreadForRequestCleanup() {
        DataSourceResourceCaptureScope owner = owningScope;
        // Once the owner has stopped, any thread may clean up.
        if (owner != null && !owner.stopped && owner.ownerThread != Thread.currentThread()) {
            String message = "Request cleanup attempted on thread " + Thread.currentThread().getName()
                           + " but the owning ResourceCaptureScope belongs to thread "
                           + owner.ownerThread.getName();
            log.error(message);
            throw new IllegalStateException(message);
        }
    }

    /** Where the owning scope became active, as a Throwable carrying the message; or null. */
    public Throwable getActivationDiagnostic(String message) {
        DataSourceResourceCaptureScope owner = owningScope != null ? owningScope : this;
        if (owner.activation == null) return null;
        Throwable t = new Throwable(message);
        // The diagnostic carries the stack of the activation, not of this call.
        t.setStackTrace(owner.activation.getStackTrace());
        return t;
    }
}
