package com.dalvinia.net.io;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The thread that serves a group of non-blocking channels: it waits on a selector, hands ready
 * channels to their {@link IOChannelHandler}s, runs tasks queued from other threads or scheduled
 * for a time, and checks the timeouts of the handlers. Every callback of the handlers runs on this
 * thread, so a handler needs no locking of its own.
 */
public class IOChannelRunner extends Thread {
    public IOChannelRunner(String name) {
        this(null, name);
    }

    public IOChannelRunner(ThreadGroup group, String name) {
        super(group, name);
        setDaemon(true);
        try {
            _selector = Selector.open();
        } catch (IOException ioe) {
            throw new IllegalStateException("unable to open a selector", ioe);
        }
    }

    // **************************************************************************
    //      Thread access
    // **************************************************************************

    /**
     * @return the thread that runs the handlers (this runner)
     */
    public Thread getWorkerThread() {
        return this;
    }

    /**
     * @return true if the calling thread is this runner's thread
     */
    public boolean inWorker() {
        return Thread.currentThread() == this;
    }

    public void setErrorHandler(IOChannelRunnerErrorHandler handler) {
        _error_handler = handler;
    }

    // **************************************************************************
    //      Tasks
    // **************************************************************************

    /**
     * Runs the task on this runner's thread, after the current callback if called from it.
     */
    public void invokeLater(Runnable task) {
        _tasks.add(task);
        _selector.wakeup();
    }

    /**
     * Runs the task now when called on this runner's thread, otherwise queues it.
     */
    public void invoke(Runnable task) {
        if (inWorker())
            runTask(task);
        else
            invokeLater(task);
    }

    /**
     * Runs the task on this runner's thread once the time has come.
     *
     * @param time time (ms since the epoch) at which to run
     * @param task the task
     * @return a token for {@link #cancel(Object)}
     */
    public Object schedule(long time, Runnable task) {
        ScheduledTask st = new ScheduledTask(time, _sequence.incrementAndGet(), task);
        synchronized (_scheduled) {
            _scheduled.add(st);
        }
        _selector.wakeup();
        return st;
    }

    /**
     * Cancels a task from {@link #schedule(long, Runnable)}.
     *
     * @return true if the task had not run yet
     */
    public boolean cancel(Object token) {
        if (!(token instanceof ScheduledTask))
            return false;
        synchronized (_scheduled) {
            return _scheduled.remove(token);
        }
    }

    /**
     * Wakes the runner from its wait on the selector.
     */
    public void wakeup() {
        _selector.wakeup();
    }

    // **************************************************************************
    //      Channels
    // **************************************************************************

    /**
     * Registers a channel with this runner. Must be called on the runner's thread.
     */
    public SelectionKey register(SelectableChannel channel, int ops, IOChannelHandler handler)
            throws ClosedChannelException {
        if (!inWorker() && isAlive())
            throw new IllegalStateException("IOChannelRunner.register() called outside the runner thread");
        return channel.register(_selector, ops, handler);
    }

    /**
     * Adds a handler to the handlers whose {@link IOChannelHandler#checkTimeout(long)} is called.
     */
    public void addTimedHandler(IOChannelHandler handler) {
        synchronized (_timed) {
            _timed.add(handler);
        }
        _selector.wakeup();
    }

    public void removeTimedHandler(IOChannelHandler handler) {
        synchronized (_timed) {
            _timed.remove(handler);
        }
    }

    // **************************************************************************
    //      Life cycle
    // **************************************************************************

    /**
     * Stops the runner; the channels still registered are closed when its loop ends.
     */
    public void dispose() {
        _disposed = true;
        _selector.wakeup();
    }

    public boolean isDisposed() {
        return _disposed;
    }

    @Override
    public void run() {
        if (_debug)
            Debug.log.out("IOChannelRunner " + getName() + " - started");
        while (!_disposed) {
            try {
                long timeout = computeSelectTimeout(System.currentTimeMillis());
                if (timeout < 0)
                    _selector.selectNow();
                else
                    _selector.select(timeout);
                processSelectedKeys();
                runQueuedTasks();
                runScheduledTasks(System.currentTimeMillis());
                checkTimeouts(System.currentTimeMillis());
            } catch (IOException ioe) {
                Debug.log.out("IOChannelRunner " + getName() + " - selector failure", ioe);
            } catch (RuntimeException re) {
                handleError(re, null);
            } catch (Error e) {
                handleError(e, null);
            }
        }
        closeAll();
        if (_debug)
            Debug.log.out("IOChannelRunner " + getName() + " - stopped");
    }

    /**
     * Hands an exception that escaped a callback to the error handler, or logs it and aborts the
     * handler.
     */
    protected void handleError(Throwable exception, IOChannelHandler handler) {
        IOChannelRunnerErrorHandler error_handler = _error_handler;
        if (error_handler != null) {
            try {
                error_handler.handleError(exception, handler);
            } catch (Throwable t) {
                Debug.log.out("IOChannelRunner " + getName() + " - error handler failed", t);
            }
        } else {
            Debug.log.out("IOChannelRunner " + getName() + " - uncaught exception", exception);
        }
        if (handler != null) {
            try {
                handler.abort(exception);
            } catch (Throwable t) {
                Debug.log.out("IOChannelRunner " + getName() + " - abort failed", t);
            }
        }
    }

    private long computeSelectTimeout(long now) {
        if (!_tasks.isEmpty())
            return -1;
        long timeout = 0; // 0 = wait without limit
        synchronized (_scheduled) {
            ScheduledTask next = _scheduled.peek();
            if (next != null) {
                long delay = next._time - now;
                if (delay <= 0)
                    return -1;
                timeout = delay;
            }
        }
        synchronized (_timed) {
            if (!_timed.isEmpty() && (timeout == 0 || timeout > TIMEOUT_CHECK_INTERVAL_MS))
                timeout = TIMEOUT_CHECK_INTERVAL_MS;
        }
        return timeout;
    }

    private void processSelectedKeys() {
        Set<SelectionKey> selected = _selector.selectedKeys();
        Iterator<SelectionKey> keys = selected.iterator();
        while (keys.hasNext()) {
            SelectionKey key = keys.next();
            keys.remove();
            IOChannelHandler handler = (IOChannelHandler) key.attachment();
            if (handler == null || !key.isValid())
                continue;
            try {
                handler.processSelection(key);
            } catch (IOException ioe) {
                // the handler reports its own I/O failures; one escaping here ends the handler
                handleError(ioe, handler);
            } catch (RuntimeException re) {
                handleError(re, handler);
            } catch (Error e) {
                handleError(e, handler);
            }
        }
    }

    private void runQueuedTasks() {
        // only the tasks queued so far; tasks queued by these run in the next round
        int count = _tasks.size();
        while (count-- > 0) {
            Runnable task = _tasks.poll();
            if (task == null)
                break;
            runTask(task);
        }
    }

    private void runScheduledTasks(long now) {
        while (true) {
            ScheduledTask due;
            synchronized (_scheduled) {
                ScheduledTask next = _scheduled.peek();
                if (next == null || next._time > now)
                    return;
                due = _scheduled.poll();
            }
            runTask(due._task);
        }
    }

    private void checkTimeouts(long now) {
        if (now - _last_timeout_check < TIMEOUT_CHECK_INTERVAL_MS)
            return;
        _last_timeout_check = now;
        List<IOChannelHandler> handlers;
        synchronized (_timed) {
            if (_timed.isEmpty())
                return;
            handlers = new ArrayList<IOChannelHandler>(_timed);
        }
        for (IOChannelHandler handler : handlers) {
            try {
                handler.checkTimeout(now);
            } catch (RuntimeException re) {
                handleError(re, handler);
            } catch (Error e) {
                handleError(e, handler);
            }
        }
    }

    private void runTask(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException re) {
            handleError(re, task instanceof IOChannelHandler ? (IOChannelHandler) task : null);
        } catch (Error e) {
            handleError(e, task instanceof IOChannelHandler ? (IOChannelHandler) task : null);
        }
    }

    private void closeAll() {
        try {
            for (SelectionKey key : _selector.keys()) {
                try {
                    key.channel().close();
                } catch (IOException ioe) {
                    // closing anyway
                }
            }
            _selector.close();
        } catch (IOException ioe) {
            Debug.log.out("IOChannelRunner " + getName() + " - error closing the selector", ioe);
        } catch (RuntimeException re) {
            Debug.log.out("IOChannelRunner " + getName() + " - error closing the channels", re);
        }
    }

    private static final class ScheduledTask implements Comparable<ScheduledTask> {
        ScheduledTask(long time, long sequence, Runnable task) {
            _time = time;
            _sequence = sequence;
            _task = task;
        }

        public int compareTo(ScheduledTask other) {
            if (_time != other._time)
                return _time < other._time ? -1 : 1;
            return Long.compare(_sequence, other._sequence);
        }

        final long _time;
        final long _sequence;
        final Runnable _task;
    }

    private final Selector _selector;
    private final ConcurrentLinkedQueue<Runnable> _tasks = new ConcurrentLinkedQueue<Runnable>();
    private final PriorityQueue<ScheduledTask> _scheduled = new PriorityQueue<ScheduledTask>();
    private final Set<IOChannelHandler> _timed = new LinkedHashSet<IOChannelHandler>();
    private final AtomicLong _sequence = new AtomicLong();
    private volatile IOChannelRunnerErrorHandler _error_handler;
    private volatile boolean _disposed = false;
    private long _last_timeout_check = 0;

    /** How often (ms) the handler timeouts are checked. */
    public static final long TIMEOUT_CHECK_INTERVAL_MS = 100;

    public static boolean _debug = DebugProperties.getDebugState("IOChannelRunner.progress");
}
