/*
 * Checks that ThreadUtils.isMainThread is true on the test's main thread and false on a newly
 * started thread.
 */
package app.threading;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.midaza.notimanager.AppTestCase;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class ThreadUtilsTest extends AppTestCase {

    @Test
    public void trueOnlyOnTheMainThread() throws Exception {
        assertTrue(ThreadUtils.isMainThread());
        // Starts as true, so a worker that never ran fails the test; join makes the worker's write
        // visible before it is read.
        AtomicBoolean onWorker = new AtomicBoolean(true);
        Thread worker = new Thread(() -> onWorker.set(ThreadUtils.isMainThread()));
        worker.start();
        worker.join();
        assertFalse(onWorker.get());
    }
}
