/*
 * Holds the start-up helpers shared with AndroidBridgeTest and checks what the launched activity
 * shows. startApp runs MainActivity through Robolectric's full lifecycle. It then waits, via
 * idleMainUntil, for the URL load that follows the IO-thread shell start.
 */
package com.zentetia.app

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity as the launcher does and waits until its page is loaded. */
fun startApp(): Pair<MainActivity, WebView> {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The WebView is the only content view, so it is child 0 of android.R.id.content.
    val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    idleMainUntil { shadowOf(webView).lastLoadedUrl != null }
    return activity to webView
}

/** Runs the main looper until [done] holds, for work that a background thread posts back to it. */
fun idleMainUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10000
    while (!done()) {
        // Fails with "timed out" after ten seconds, so a result that never arrives ends the test
        // instead of hanging it.
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // Idling runs the tasks posted to the main thread. The short sleep gives the background
        // thread time to post.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsThePageWithTheBridgeAndTheRootShell() {
        val (activity, webView) = startApp()
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is AndroidBridge)
        assertTrue(RootShell.available)
        assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(activity.assets.open("index.html").bufferedReader().readText().contains("Android.exec("))
        assertEquals(activity.getString(R.string.app_name), activity.title)
        assertEquals("ZenteTia", activity.title)
    }
}
