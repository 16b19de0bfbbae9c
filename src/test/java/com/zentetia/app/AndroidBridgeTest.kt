/*
 * Drives AndroidBridge as the page would. Each test starts the real activity, takes the bridge
 * registered under "Android" from the WebView, and calls its methods directly. Asynchronous
 * answers are read back from the last JavaScript the WebView evaluated. App listings come from
 * packages faked in Robolectric's package manager. System-info probes are steered by defining or
 * unsetting a cat shell function through execSync, which works because one shell persists between
 * calls.
 */
package com.zentetia.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each job of the bridge, reached as the page reaches it: through the started app's "Android" interface. */
@RunWith(RobolectricTestRunner::class)
class AndroidBridgeTest {

    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var bridge: AndroidBridge

    @Before
    fun start() {
        val (a, w) = startApp()
        activity = a
        webView = w
        bridge = shadowOf(webView).getJavascriptInterface("Android") as AndroidBridge
    }

    /**
     * Registers pkg with the shadow package manager. Only when launchable is true does it also add
     * a resolve entry for a MAIN/LAUNCHER intent pinned to pkg, which is what separates launchable
     * apps from background ones.
     */
    private fun install(pkg: String, label: String, flags: Int = 0, launchable: Boolean = true) {
        val ai = ApplicationInfo().apply {
            packageName = pkg
            nonLocalizedLabel = label
            this.flags = flags
        }
        val spm = shadowOf(activity.packageManager)
        spm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ai })
        if (launchable) {
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg)
            spm.addResolveInfoForIntent(launcher, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = ai }
            })
        }
    }

    /**
     * Snapshots the last evaluated script before calling exec, then idles the main looper until it
     * changes, so the returned script comes from this call and not an earlier one.
     */
    private fun execAndAwait(cmd: String): String {
        val before = shadowOf(webView).lastEvaluatedJavascript
        bridge.exec(cmd, "onDone")
        idleMainUntil { shadowOf(webView).lastEvaluatedJavascript != before }
        return shadowOf(webView).lastEvaluatedJavascript
    }

    @Test
    fun execAnswersThroughTheNamedCallback() {
        // The callback is invoked as window[name](exitCode, stdout, stderr) with JSON-quoted
        // strings. The final newline of the output is dropped and the inner one stays escaped.
        assertTrue(execAndAwait("echo one; echo two").contains("window[\"onDone\"](0,\"one\\ntwo\",\"\")"))
        assertTrue(execAndAwait("(echo oops >&2; exit 3)").contains("window[\"onDone\"](3,\"\",\"oops\")"))
    }

    @Test
    fun execSyncGivesErrnoStdoutAndStderrAsJson() {
        // Running exit 2 in a subshell sets the status without ending the shared shell.
        val o = JSONObject(bridge.execSync("echo out; echo err >&2; (exit 2)"))
        assertEquals(2, o.getInt("errno"))
        assertEquals("out", o.getString("stdout"))
        assertEquals("err", o.getString("stderr"))
    }

    @Test
    fun rootIsAvailableOnceStarted() {
        assertTrue(bridge.isRootAvailable())
    }

    @Test
    fun listInstalledAppsKeepsLaunchableUserAndUpdatedSystemAppsSortedByLabel() {
        // Of these six, the plain system app, the non-launchable one and this app's own package
        // are expected to drop out. The rest come back ordered by label ignoring case, so Alpha
        // precedes beta and Mail.
        install("org.example.beta", "beta")
        install("org.example.alpha", "Alpha")
        install("org.example.updated", "Mail", ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
        install("org.example.system", "Base", ApplicationInfo.FLAG_SYSTEM)
        install("org.example.service", "Back", launchable = false)
        install("com.zentetia.app", "ZenteTia")
        val apps = JSONArray(bridge.listInstalledApps())
        val got = (0 until apps.length()).map { apps.getJSONObject(it).let { o -> o.getString("name") to o.getString("pkg") } }
        assertEquals(
            listOf("Alpha" to "org.example.alpha", "beta" to "org.example.beta", "Mail" to "org.example.updated"),
            got
        )
    }

    @Test
    fun getAppIconGivesAPngDataUrlOrEmpty() {
        install("org.example.alpha", "Alpha")
        shadowOf(activity.packageManager).setApplicationIcon("org.example.alpha", ColorDrawable(Color.RED))
        val url = bridge.getAppIcon("org.example.alpha")
        // The prefix is 22 characters, so the length check demands encoded data after it.
        assertTrue(url.startsWith("data:image/png;base64,") && url.length > 30)
        assertEquals("", bridge.getAppIcon("org.example.missing"))
    }

    @Test
    fun getAppNameGivesTheLabelOrThePackageName() {
        install("org.example.alpha", "Alpha")
        assertEquals("Alpha", bridge.getAppName("org.example.alpha"))
        // An unknown package falls back to the package name itself.
        assertEquals("org.example.missing", bridge.getAppName("org.example.missing"))
    }

    @Test
    fun getSysInfoGivesKeyValueLinesWithDashesForEmptyProbes() {
        // Replaces cat with a no-op function in the shared shell so probes reading through it come
        // back empty, which the battery keys are expected to show as --. It is unset afterwards so
        // later tests see the real command.
        bridge.execSync("cat() { :; }")
        // Blank lines are dropped and each line is split at its first =, so a value may itself
        // contain =. associate keeps insertion order, which the key-order assertion relies on.
        val info = bridge.getSysInfo().lines().filter { it.isNotEmpty() }.associate { it.substringBefore('=') to it.substringAfter('=') }
        bridge.execSync("unset -f cat")
        assertEquals(
            listOf("DEVICE_MODEL", "SECURITY_PATCH", "FINGERPRINT", "CPU_MODEL", "KERNEL_VERSION",
                "BATTERY_TEMP", "BATTERY_CAPACITY", "CYCLE_COUNT", "SELINUX"),
            info.keys.toList()
        )
        assertEquals(System.getProperty("os.version"), info["KERNEL_VERSION"])
        assertEquals("--", info["BATTERY_TEMP"])
        assertEquals("--", info["BATTERY_CAPACITY"])
        assertEquals("--", info["CYCLE_COUNT"])
    }

    @Test
    fun batteryTemperatureInTenthsOrHundredthsReadsInDegrees() {
        // 312 is read as tenths and gives 31.2. 3125 is read as hundredths, 31.25, which is
        // expected rounded to 31.3. The trailing newline in each check stops a longer value from
        // matching.
        bridge.execSync("cat() { echo 312; }")
        val tenths = bridge.getSysInfo()
        bridge.execSync("cat() { echo 3125; }")
        val hundredths = bridge.getSysInfo()
        bridge.execSync("unset -f cat")
        assertTrue(tenths.contains("BATTERY_TEMP=31.2\n"))
        assertTrue(hundredths.contains("BATTERY_TEMP=31.3\n"))
    }
}
