package com.zentazo.ig.auth;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.util.function.BooleanSupplier;

import server.AuthLicenseServer;

/** Starts the sign-in and licence stand-in on a free port and points zentazo.server at it. */
public class StandInServer extends ExternalResource {

    private AuthLicenseServer server;
    private String before;

    @Override
    protected void before() throws Throwable {
        server = AuthLicenseServer.start(0);
        before = System.getProperty("zentazo.server");
        System.setProperty("zentazo.server", "http://127.0.0.1:" + server.port());
    }

    @Override
    protected void after() {
        if (before == null) {
            System.clearProperty("zentazo.server");
        } else {
            System.setProperty("zentazo.server", before);
        }
        server.stop();
    }

    /** Runs the main looper until the request thread's result has been handled (at most 5 s). */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no result within 5 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
