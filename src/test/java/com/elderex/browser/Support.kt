package com.elderex.browser

import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.nio.file.Paths
import stubs.StubServer

/** The stand-in server of stubs/, started once per test JVM on this machine's port 443. */
object Stub {
    var server: StubServer = StubServer.start(443, Paths.get("stubs"))

    fun restart() {
        server.stop()
        server = StubServer.start(443, Paths.get("stubs"))
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds; the app's network work runs on other threads. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

private var launched: ActivityController<MainActivity>? = null

fun launchMain(): MainActivity {
    launched = Robolectric.buildActivity(MainActivity::class.java).setup()
    return launched!!.get().also { idle() }
}

/**
 * Robolectric runs the tests. The stub starts before any test, so the app's HTTPS clients find its
 * trust store; the app a test started is closed after it, so its pages stop.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    init {
        Stub.server
    }

    @After
    fun closeApp() {
        launched?.pause()?.stop()?.destroy()
        launched = null
    }
}

inline fun <reified T : Fragment> MainActivity.page(): T =
    supportFragmentManager.fragments.filterIsInstance<T>().first()

fun <T : View> Fragment.find(id: Int): T = requireView().findViewById(id)
