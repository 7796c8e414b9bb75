/*
 * Tests FontFetcher against a FontRequest whose provider authority is not installed, so every
 * fetch fails. The callback records each result's statusCode, and that code is -1 here.
 */
package font.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Typeface;

import androidx.core.provider.FontRequest;

import com.midaza.notimanager.AppTestCase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

public class FontFetcherTest extends AppTestCase {
    private final FontRequest missingProvider = new FontRequest("com.example.missing.fonts",
            "com.example.missing", "name=Roboto", Collections.singletonList(Collections.singletonList(new byte[] {1})));
    private final List<Integer> statuses = new ArrayList<>();
    private final FontCallback callback = result -> statuses.add(result.statusCode);

    @Test
    public void synchronousFetchFromAMissingProviderReportsMinusOne() {
        Typeface onCaller = FontFetcher.fetchFontSynchronously(app(), missingProvider, callback, Typeface.NORMAL, -1);
        // Both a timeout of -1 and one of 5000 return null and report -1 once each.
        Typeface onExecutor = FontFetcher.fetchFontSynchronously(app(), missingProvider, callback, Typeface.NORMAL, 5000);
        assertNull(onCaller);
        assertNull(onExecutor);
        assertEquals(List.of(-1, -1), statuses);
    }

    @Test
    public void asyncRequestsForOneKeyShareOneFetchAndReportOnTheLooper() {
        List<Runnable> queued = new ArrayList<>();
        // This executor only queues jobs, so the test decides when the fetch runs.
        Executor executor = queued::add;
        assertNull(FontFetcher.fetchFontAsync(app(), missingProvider, Typeface.NORMAL, executor, callback));
        assertNull(FontFetcher.fetchFontAsync(app(), missingProvider, Typeface.NORMAL, executor, callback));
        // Two requests for the same FontRequest and style queue just one fetch job.
        assertEquals(1, queued.size());

        queued.get(0).run();
        // Running the job reports nothing yet. Results go to the main looper, and idleMain()
        // delivers one -1 to each of the two waiting requests.
        assertEquals(List.of(), statuses);
        idleMain();
        assertEquals(List.of(-1, -1), statuses);
    }
}
