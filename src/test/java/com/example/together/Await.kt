package com.example.together

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, its clock moving in small steps, until [done] holds; fails after about 10 s. */
fun awaitMain(done: () -> Boolean) {
    repeat(500) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}
