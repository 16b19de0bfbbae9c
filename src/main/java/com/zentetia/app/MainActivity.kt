/*
 * Hosts the page in one JavaScript-enabled WebView with AndroidBridge registered on it. The page
 * loads only after RootShell.init has finished on an IO thread, so the shell is ready when the
 * page starts.
 */
package com.zentetia.app

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 启动入口: 全屏 WebView, 以 "Android" 之名注册 AndroidBridge。
 * root shell 先在 IO 线程打开, 再加载页面, 使页面一开始就知道 root 状态。
 */
class MainActivity : Activity() {

    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(AndroidBridge(webView, scope), "Android")
        setContentView(webView)
        scope.launch {
            withContext(Dispatchers.IO) { RootShell.init() }
            webView.loadUrl("file:///android_asset/index.html")
        }
    }

    override fun onDestroy() {
        // Cancelling before super stops a pending init coroutine, so loadUrl is never reached for
        // a destroyed activity.
        scope.cancel()
        super.onDestroy()
    }
}
