/*
 * Tests which packages AppMuteManager.addApp stores as muted, with MuteDbHelper holding each
 * package's state.
 */
package app.notify;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.midaza.notimanager.AppTestCase;

import notification.store.MuteDbHelper;

import org.junit.Test;

public class AppMuteManagerTest extends AppTestCase {

    @Test
    public void addAppMutesOnlyNewPackagesThatAreNotExempt() {
        MuteDbHelper db = MuteDbHelper.getInstance(app());
        // State 0 is stored for this package first, so addApp is expected to leave it at 0 rather
        // than mute it.
        db.setMuteState("com.example.kept", 0);
        AppMuteManager manager = AppMuteManager.getInstance(app());

        for (String pkg : new String[] {"com.example.game", "com.whatsapp", "com.example.calendar",
                "com.android.deskclock", "com.android.settings", app().getPackageName(), "com.example.kept", ""}) {
            manager.addApp(pkg);
        }

        // Of the eight names passed in, only the game package is expected at state 1, and only the
        // pre-set package at state 0.
        assertEquals(asList("com.example.game"), db.queryPackages(1));
        assertEquals(asList("com.example.kept"), db.queryPackages(0));
    }
}
