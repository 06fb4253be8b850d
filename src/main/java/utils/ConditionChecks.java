package utils;

/**
 * Checks and small helpers shared by the screens, the rule editor and the notification listener.
 */
public final class ConditionChecks {

    private ConditionChecks() {
    }
}
