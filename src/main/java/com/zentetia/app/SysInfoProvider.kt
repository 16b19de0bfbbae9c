/*
 * Collects device diagnostics as newline-separated KEY=value text, taking build fields from Build
 * and the rest from shell commands run through RootShell. A shell read gives empty text unless the
 * root shell is already available, and blank results become "--" or "Unknown".
 */
package com.zentetia.app

import android.os.Build

/**
 * 一次性采集系统诊断信息, 拼成 KV 文本返回。
 *
 * 含型号/补丁/指纹/CPU/内核/电池温度/容量/循环/SELinux 模式。
 * 全部同步执行。
 */
object SysInfoProvider {

    fun build(): String {
        val sb = StringBuilder()
        sb.appendKV("DEVICE_MODEL", "${Build.BRAND} ${Build.MODEL}".trim())
        sb.appendKV("SECURITY_PATCH", Build.VERSION.SECURITY_PATCH ?: "--")
        sb.appendKV("FINGERPRINT", Build.FINGERPRINT ?: "--")
        sb.appendKV("CPU_MODEL", readCpuModel().ifBlank { "Unknown" })
        sb.appendKV("KERNEL_VERSION", sh("uname -r").ifBlank { "--" })
        val tRaw = sh("cat /sys/class/power_supply/battery/temp 2>/dev/null").trim()
        // An empty or non-numeric reading gives null here, so BATTERY_TEMP becomes "--".
        val tTenth = tRaw.toIntOrNull()
        val temp = tTenth?.let {
            var v = it / 10.0
            // Divides again when the reading looks like hundredths. For example, 312 becomes 31.2
            // after one division by ten, while 3125 becomes 312.5 and then 31.25.
            if (v > 100.0) v /= 10.0
            v
        }
        sb.appendKV("BATTERY_TEMP", if (temp != null) String.format("%.1f", temp) else "--")
        val capacity = sh("cat /sys/class/power_supply/battery/capacity 2>/dev/null").trim()
        sb.appendKV("BATTERY_CAPACITY", capacity.ifBlank { "--" })
        val cycle = sh("cat /sys/class/power_supply/battery/cycle_count 2>/dev/null").trim()
        sb.appendKV("CYCLE_COUNT", cycle.ifBlank { "--" })
        val se = sh("getenforce 2>/dev/null").trim()
        sb.appendKV("SELINUX", se.ifBlank { "--" })
        return sb.toString()
    }

    /**
     * Returns the first non-blank of the SoC model property, the board platform property, then the
     * value after the colon on the first Hardware line of /proc/cpuinfo.
     */
    private fun readCpuModel(): String {
        val hw = sh("getprop ro.soc.model 2>/dev/null").trim()
        if (hw.isNotBlank()) return hw
        val plat = sh("getprop ro.board.platform 2>/dev/null").trim()
        if (plat.isNotBlank()) return plat
        return sh("grep -m1 -i 'Hardware' /proc/cpuinfo 2>/dev/null | cut -d: -f2").trim()
    }

    /**
     * Never calls init itself; each command gets a 4000 ms timeout and only its stdout is kept.
     */
    private fun sh(cmd: String): String =
        if (RootShell.available) RootShell.execute(cmd, 4000).stdout else ""

    private fun StringBuilder.appendKV(k: String, v: String) {
        append(k).append('=').append(v).append('\n')
    }
}
