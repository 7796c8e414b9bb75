package font.loader;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import androidx.core.util.Consumer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The executor helpers FontFetcher needs. Written here because androidx keeps its own
 * (RequestExecutor) package-private.
 */
class ExecutorUtils {

    private ExecutorUtils() {
    }

    /**
     * A single background thread, created on demand and ended after keepAliveMillis without work.
     * The thread runs with the given android.os.Process priority.
     */
    static ExecutorService createExecutor(final String threadName, final int priority, int keepAliveMillis) {
        ThreadFactory factory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new PriorityThread(runnable, threadName, priority);
                thread.setDaemon(false);
                return thread;
            }
        };
        return new ThreadPoolExecutor(0, 1, keepAliveMillis, TimeUnit.MILLISECONDS,
                new LinkedBlockingDeque<Runnable>(), factory);
    }

    /**
     * Runs the callable on the executor and waits up to timeoutMillis for its result. A timeout
     * is reported as an InterruptedException("timeout"), a failure of the callable as a
     * RuntimeException.
     */
    static <T> T submit(ExecutorService executor, Callable<T> callable, int timeoutMillis)
            throws InterruptedException {
        Future<T> future = executor.submit(callable);
        try {
            return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (TimeoutException e) {
            throw new InterruptedException("timeout");
        }
    }

    /**
     * Runs the callable on the executor and hands its result to the callback on the calling
     * thread's Looper, or on the main Looper when the calling thread has none. A callable that
     * throws delivers null.
     */
    static <T> void execute(Executor executor, final Callable<T> callable, final Consumer<T> callback) {
        Looper looper = Looper.myLooper();
        final Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                T result;
                try {
                    result = callable.call();
                } catch (Exception e) {
                    result = null;
                }
                final T delivered = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.accept(delivered);
                    }
                });
            }
        });
    }

    private static class PriorityThread extends Thread {
        private final int priority;

        PriorityThread(Runnable target, String name, int priority) {
            super(target, name);
            this.priority = priority;
        }

        @Override
        public void run() {
            Process.setThreadPriority(priority);
            super.run();
        }
    }
}
