/*
 * Checks the Mixpanel bridge by reading the events the Mixpanel library stores in its local SQLite
 * database "mixpanel". Before each test, setUp installs a fresh activity as
 * UnityPlayer.currentActivity and calls Mixpanel.Init. Stored events are looked up by the "event"
 * name in each row's JSON. Writes happen off the test thread, so awaitStored polls for up to about
 * ten seconds.
 */
package syrevan.com.hk.skytreeunitynativeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talberel.fitapp.Statics;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MixpanelTest {
    @Before
    public void setUp() throws Exception {
        Statics.reset();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Mixpanel.Init("token");
    }

    /** The event Mixpanel has stored under that name, or null. */
    private static JSONObject stored(String name) throws Exception {
        // The same database file the library writes under the current activity.
        String path = UnityPlayer.currentActivity.getDatabasePath("mixpanel").getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
                Cursor c = db.rawQuery("SELECT data FROM events", null)) {
            while (c.moveToNext()) {
                JSONObject event = new JSONObject(c.getString(0));
                if (event.getString("event").equals(name)) {
                    return event;
                }
            }
        } catch (RuntimeException notWrittenYet) {
        }
        return null;
    }

    /** Mixpanel writes from its own thread about a second after track. */
    private static JSONObject awaitStored(String name) throws Exception {
        // Up to 100 tries, 100 ms apart.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            JSONObject event = stored(name);
            if (event != null) {
                return event;
            }
        }
        throw new AssertionError(name + " was not stored");
    }

    @Test
    public void trackStoresEvent() throws Exception {
        Mixpanel.track("opened");
        awaitStored("opened");
    }

    @Test
    public void trackWithEventStoresProperties() throws Exception {
        Mixpanel.trackWithEvent("weighed", "{\"kg\":\"70\"}");
        assertEquals("70", awaitStored("weighed").getJSONObject("properties").getString("kg"));
    }

    @Test
    public void trackWithEventWithBadJsonSendsNothing() throws Exception {
        Mixpanel.trackWithEvent("bad", "{kg");
        Mixpanel.track("after");
        // Waiting for the later event first gives the writer time before checking that "bad" is
        // absent.
        awaitStored("after");
        assertNull(stored("bad"));
    }

    @Test
    public void resetGivesNewDistinctId() {
        String before = Mixpanel.instance.getDistinctId();
        Mixpanel.reset();
        // reset() must replace the distinct id held by Mixpanel.instance.
        assertNotEquals(before, Mixpanel.instance.getDistinctId());
    }
}
