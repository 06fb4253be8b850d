package syvovex.autoresponderforig;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/** The start outside the tests: runs {@link Tour} in Robolectric and prints what the app shows. */
public final class DevMain {
    private DevMain() {
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Tour.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
