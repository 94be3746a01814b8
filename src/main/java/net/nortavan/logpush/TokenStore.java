/*
 * Holds the token in app-private SharedPreferences, together with a key built from the settings it
 * was registered under, so a token counts as present only for matching settings. Writes use apply,
 * which updates memory at once and saves to disk in the background.
 */
package net.nortavan.logpush;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the device token with the settings it was registered for.
 */
final class TokenStore {
    private static final String PREFERENCES = "net.nortavan.logpush.TokenStore";
    private static final String TOKEN = "token";
    private static final String REGISTERED_FOR = "registered_for";

    private final SharedPreferences preferences;

    TokenStore(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String registeredFor(Settings settings) {
        // Newline-joined into one string that is compared as a whole; the environment goes in by
        // its enum name, e.g. DEVELOPMENT.
        return settings.getBaseUrl() + "\n" + settings.getApplicationId() + "\n" + settings.getSenderId()
                + "\n" + settings.getEnvironment();
    }

    /**
     * @return true only if a token was stored for the same base URL, application, sender and
     * environment.
     */
    boolean existsToken(Settings settings) {
        return loadToken() != null && registeredFor(settings).equals(preferences.getString(REGISTERED_FOR, null));
    }

    String loadToken() {
        return preferences.getString(TOKEN, null);
    }

    void saveToken(Settings settings, String token) {
        preferences.edit().putString(TOKEN, token).putString(REGISTERED_FOR, registeredFor(settings)).apply();
    }

    void clearToken() {
        // clear removes both keys, so loadToken returns null afterwards.
        preferences.edit().clear().apply();
    }
}
