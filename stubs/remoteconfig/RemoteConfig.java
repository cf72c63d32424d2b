// Stand-in for Firebase Remote Config (not served here): values come from the defaults XML; there is no server,
// so only a test's own setValueForTest call sets another value.
package remoteconfig;

import android.app.Application;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps two string maps for each application: values set by tests win over defaults read from XML,
 * and any other key reads as an empty string. getInstance throws when no application is running,
 * and setDefaults replaces all earlier defaults as a whole.
 */
public final class RemoteConfig {

    private static RemoteConfig instance;

    private final Application application;

    private final Map<String, String> defaults = new HashMap<>();

    private final Map<String, String> values = new HashMap<>();

    private RemoteConfig(Application application) {
        this.application = application;
    }

    /** One instance per application, so a new application (a new test) starts from the defaults alone. */
    public static synchronized RemoteConfig getInstance() {
        Application app = currentApplication();
        if (instance == null || instance.application != app) {
            instance = new RemoteConfig(app);
        }
        return instance;
    }

    /**
     * The real library gets its context from an init provider that runs at application start; this one has none,
     * so it asks android.app.ActivityThread (hidden API, hence reflection) for the running application.
     */
    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No running application", e);
        }
    }

    /** No server to fetch from, so the settings change nothing. */
    public void setConfigSettings(RemoteConfigSettings settings) {
    }

    /** Reads a defaults XML resource: <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>. */
    public void setDefaults(int xmlResId) {
        XmlResourceParser parser = application.getResources().getXml(xmlResId);
        try {
            Map<String, String> read = new HashMap<>();
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("entry".equals(parser.getName())) {
                        key = null;
                        value = null;
                    } else if ("key".equals(parser.getName())) {
                        key = parser.nextText();
                    } else if ("value".equals(parser.getName())) {
                        value = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName()) && key != null) {
                    read.put(key, value == null ? "" : value);
                }
            }
            synchronized (this) {
                defaults.clear();
                defaults.putAll(read);
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Bad remote config defaults XML", e);
        } finally {
            parser.close();
        }
    }

    /** Completes at once: there is no server, so nothing new is activated (false). */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(Boolean.FALSE);
    }

    /** The value as a long; 0 when the key has no value or the value is not a number. */
    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** The value as a string; "" when the key has no value. */
    public synchronized String getString(String key) {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        return defaults.containsKey(key) ? defaults.get(key) : "";
    }

    /** For tests: sets a value that is read instead of the default, as a fetched value would be. */
    public synchronized void setValueForTest(String key, String value) {
        values.put(key, value == null ? "" : value);
    }
}
