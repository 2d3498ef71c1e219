package com.dalvedex.shermange;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** The Android host's part that tests and the start share: running the main looper until a result is in. */
public final class Host {
    private Host() {
    }

    /** Runs what the main looper has, background tasks and server answers included, until done (at most 10 s). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 10 s without failing. The caller's asserts then report what is missing.
        long end = System.currentTimeMillis() + 10000;
        // Idles once before the first check, so results already posted count at once.
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // The sleep lets background threads and the server answer. idle only runs what is
            // already on the main looper.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
