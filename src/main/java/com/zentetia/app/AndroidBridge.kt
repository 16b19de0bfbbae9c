/*
 * Exposes native functions to JavaScript in the WebView: shell commands through RootShell, system
 * info from SysInfoProvider, and the installed app list, icons and labels from the PackageManager.
 * exec runs its command on Dispatchers.IO inside the given scope and hands the result to
 * invokeCallback. invokeCallback builds a script that calls a named window function and posts it
 * to the WebView. execSync instead returns the same errno, stdout and stderr fields directly as a
 * JSON string. The package lookups catch exceptions and return a fallback value instead of
 * throwing into JavaScript.
 */
package com.zentetia.app

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AndroidBridge(
    private val webView: WebView,
    private val scope: CoroutineScope
) {

    /**
     * Returns at once; the result arrives later as window[callbackName](errno, stdout, stderr),
     * and nothing is called if that name is not a function when the script runs.
     */
    @JavascriptInterface
    fun exec(cmd: String, callbackName: String) {
        scope.launch {
            // withContext keeps the command off the launching thread; the callback then runs back
            // in the scope's own context.
            val r = withContext(Dispatchers.IO) { RootShell.execute(cmd, 30000L) }
            invokeCallback(callbackName, r.errno, r.stdout, r.stderr)
        }
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun execSync(cmd: String): String {
        // Blocks the calling bridge thread until RootShell.execute returns.
        val r = RootShell.execute(cmd, 30000L)
        val o = JSONObject()
        o.put("errno", r.errno)
        o.put("stdout", r.stdout)
        o.put("stderr", r.stderr)
        return o.toString()
    }

    @JavascriptInterface
    fun isRootAvailable(): Boolean = RootShell.available

    /** System diagnostics as KEY=VALUE lines. */
    @JavascriptInterface
    fun getSysInfo(): String = SysInfoProvider.build()

    /** Returns a JSON array string of launchable apps sorted by label,
     *  skipping this app and system apps that have not been updated. */
    @JavascriptInterface
    fun listInstalledApps(): String {
        val arr = JSONArray()
        try {
            val pm = webView.context.packageManager
            val apps = pm.getInstalledApplications(PackageManager.GET_META_DATA)
            val list = ArrayList<Pair<String, String>>()
            for (a in apps) {
                // Skips this app itself, then apps with no launch intent, then system apps unless
                // FLAG_UPDATED_SYSTEM_APP is also set.
                if (a.packageName == "com.zentetia.app") continue
                if (pm.getLaunchIntentForPackage(a.packageName) == null) continue
                val isSystem = (a.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                val isUpdatedSystem = (a.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                if (isSystem && !isUpdatedSystem) continue
                // A label that fails to load falls back to the package name, so the entry is kept.
                val label = try { pm.getApplicationLabel(a).toString() } catch (e: Exception) { a.packageName }
                list.add(label to a.packageName)
            }
            // Sorting on the lowercased label ignores case, e.g. "alpha" comes before "Beta".
            list.sortBy { it.first.lowercase() }
            for ((label, pkg) in list) {
                val o = JSONObject()
                o.put("name", label)
                o.put("pkg", pkg)
                arr.put(o)
            }
        } catch (e: Exception) {
            // The error is logged and the array built so far is returned, so the caller still gets
            // valid JSON.
            Log.e("ZenteTia", "listInstalledApps failed", e)
        }
        return arr.toString()
    }

    /** Returns a data:image/png;base64,... URL of the app's launcher icon. */
    @JavascriptInterface
    fun getAppIcon(pkg: String): String {
        return try {
            val pm = webView.context.packageManager
            val drawable = pm.getApplicationIcon(pkg)
            val size = 96
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            // Bounds match the 96x96 bitmap, so any icon is scaled to fill it.
            drawable.setBounds(0, 0, size, size)
            drawable.draw(canvas)
            val baos = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
            // The PNG bytes are already in baos, so the bitmap can be freed before encoding.
            bmp.recycle()
            // NO_WRAP keeps line breaks out of the data URL.
            val b64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
            "data:image/png;base64,$b64"
        } catch (e: Exception) {
            ""
        }
    }

    @JavascriptInterface
    fun getAppName(pkg: String): String {
        return try {
            val pm = webView.context.packageManager
            val ai = pm.getApplicationInfo(pkg, 0)
            pm.getApplicationLabel(ai).toString()
        } catch (e: Exception) {
            // Unknown packages and label failures return the package name itself.
            pkg
        }
    }

    private fun invokeCallback(cbName: String, errno: Int, stdout: String, stderr: String) {
        // Quote the callback name so it cannot break out of the property access
        val jsName = JSONObject.quote(cbName)
        // stdout and stderr are quoted too, so newlines and quotes in command output become valid
        // JavaScript string literals; errno is an Int and is inserted as a bare number.
        val js = "javascript:(function(){" +
            "try{" +
            "if(typeof window[" + jsName + "]==='function'){" +
            "window[" + jsName + "](" + errno + "," + JSONObject.quote(stdout) + "," + JSONObject.quote(stderr) + ");" +
            "}" +
            "}catch(e){console.error(e);}" +
            "})();"
        // Posting runs the script on the WebView's own thread, whatever thread invokeCallback is
        // called from.
        webView.post { webView.evaluateJavascript(js, null) }
    }
}
