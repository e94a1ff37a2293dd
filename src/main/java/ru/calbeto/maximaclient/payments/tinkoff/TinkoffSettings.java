package ru.calbeto.maximaclient.payments.tinkoff;

import ru.calbeto.util.StringUtils;

/**
 * In-memory Tinkoff terminal configuration.
 */
public class TinkoffSettings {
    /** Whether the terminal is enabled. */
    static boolean enabled = false;
    /** Terminal API token. */
    public static String token = "";
    /** Terminal key. */
    public static String terminalKey = "";
    /** Terminal secret password. */
    public static String password = "";

    /** Replaces all configuration values at once. */
    public static void setConfig(boolean enabled, String token, String terminalKey, String password) {
        // Values are stored exactly as passed, with no checks; isActive is the only place they are
        // tested.
        TinkoffSettings.enabled = enabled;
        TinkoffSettings.token = token;
        TinkoffSettings.terminalKey = terminalKey;
        TinkoffSettings.password = password;
    }

    /** Active when enabled and a token is set. */
    public static boolean isActive() {
        // Only the flag and the token decide this, so an active terminal may still have an empty
        // terminalKey or password.
        return enabled && !StringUtils.isBlank(token);
    }
}
