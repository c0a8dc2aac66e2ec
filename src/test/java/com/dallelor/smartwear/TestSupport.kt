package com.dallelor.smartwear

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Lets real time pass for the app's worker threads while the main looper runs what they post. */
fun settle(ms: Long) = repeat((ms / 50).toInt()) {
    Thread.sleep(50)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
}

/** settle() until done() holds, for at most ms. */
fun settleUntil(ms: Long, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!done() && System.currentTimeMillis() < end) settle(100)
}
