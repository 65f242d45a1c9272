/*
 * Eager singleton whose getAppName reads the app_name string through the App context on every
 * call, so that context must exist first.
 */
package core.app.settings;

import com.selvozo.app.App;
import com.selvozo.app.R;

/**
 * The app's settings, as read for the share failure titles: the app's name.
 */
public final class AppSettings {
    private static final AppSettings instance = new AppSettings();

    public static AppSettings getInstance() {
        return instance;
    }

    public String getAppName() {
        return App.getContext().getString(R.string.app_name);
    }
}
