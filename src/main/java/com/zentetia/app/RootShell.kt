package com.zentetia.app

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.util.concurrent.atomic.AtomicInteger

/**
 * 持久 root shell 单例。
 *
 * 设计要点:
 *   1. 进程级单例 — 首次 execute 时若 shell 不可用则 init。
 *   2. 后续 exec 走 stdin/stdout 双向管道, 避免每次 fork su。
 *   3. 用唯一 marker token 切分命令输出, 不依赖 read timeout 来判定结束。
 *   4. 同步串行化 — synchronized(lock) 守护, 一次只跑一条命令。
 *   5. 出错自动降级 — 若 su 进程挂掉, init() 重试; 重试失败 available=false。
 */
object RootShell {

    private var process: Process? = null
    private var stdin: DataOutputStream? = null
    private var stdoutReader: BufferedReader? = null
    private var stderrReader: BufferedReader? = null

    private val seq = AtomicInteger(0)
    private val lock = Any()

    @Volatile
    var available: Boolean = false
        private set

    /** 常见的 su 二进制位置 (按优先级) */
    private val SU_CANDIDATES = listOf(
        "su",
        "/system/bin/su",
        "/system/xbin/su",
        "/sbin/su",
        "/su/bin/su",
        "/magisk/.core/bin/su"
    )

    /** 尝试启动持久 root shell。任一 su 候选可用即返 true。 */
    fun init(): Boolean = synchronized(lock) {
        // Reuses the running shell only while it is still alive; a dead process with a stale
        // available flag falls through and is replaced.
        if (available && process?.isAlive == true) return true
        // Drops any half-open shell first, so a failed earlier attempt never leaves streams behind
        // that get mixed with the new candidate.
        closeInternal()
        for (suPath in SU_CANDIDATES) {
            try {
                // 直接打开交互式 su, 命令经 stdin 写入
                val p = ProcessBuilder(suPath)
                    .redirectErrorStream(false)
                    .start()
                val sdin = DataOutputStream(p.outputStream)
                val sout = BufferedReader(InputStreamReader(p.inputStream))
                val serr = BufferedReader(InputStreamReader(p.errorStream))
                // 自检 — 执行 id 看 uid 是否为 0
                sdin.write("id\n".toByteArray())
                sdin.flush()
                val idLine = sout.readLine() ?: ""
                // A su that starts but does not give uid 0, or ends at once and reads null, is
                // rejected and the next candidate is tried.
                if (!idLine.contains("uid=0")) {
                    p.destroy()
                    continue
                }
                process = p
                stdin = sdin
                stdoutReader = sout
                stderrReader = serr
                available = true
                return true
            } catch (_: Exception) {
                continue
            }
        }
        available = false
        return false
    }

    /**
     * 同步执行一条命令, 返回结果。线程安全 (synchronized lock)。
     * 超过 timeoutMs 仍未读到结束 marker 时关闭 shell 并返回 "timeout"。
     */
    fun execute(cmd: String, timeoutMs: Long = 10000): Result {
        synchronized(lock) {
            // Calling init while already holding lock works because synchronized is reentrant on
            // the same thread.
            if (!available || process?.isAlive != true) {
                if (!init()) return Result(-1, "", "no root")
            }
            val sd = stdin ?: return Result(-1, "", "no stdin")
            val so = stdoutReader ?: return Result(-1, "", "no stdout")
            val se = stderrReader ?: return Result(-1, "", "no stderr")
            // A fresh sequence number makes each marker unique, so a stale marker left by an
            // earlier timed-out command cannot end this read.
            val n = seq.incrementAndGet()
            val token = "__ZENTETIA_END_${n}__"
            val errToken = "__ZENTETIA_ERR_${n}__"
            return try {
                // 把命令包成 { cmd; } 以取得其退出码, 再向 stderr 和 stdout 各 echo 一个 marker
                val sb = StringBuilder()
                // The exit code is saved in __rc before the echoes run, otherwise $? would report
                // the echo. For example, a command that fails with 1 produces the line
                // "__ZENTETIA_END_7__ 1".
                sb.append("{ ").append(cmd).append("; }; __rc=\$?; ")
                sb.append("echo ").append(errToken).append(" 1>&2; ")
                sb.append("echo ").append(token).append(" \$__rc\n")
                sd.write(sb.toString().toByteArray())
                sd.flush()

                val deadline = System.currentTimeMillis() + timeoutMs
                var rc = -1
                val stdoutBuf = StringBuilder()
                // Stderr is drained whenever stdout has nothing ready, so a command that fills the
                // stderr pipe cannot block the shell before the stdout marker.
                val stderrBuf = StringBuilder()
                val chunk = CharArray(4096)
                // 同步读 stdout 直到 token 出现
                while (true) {
                    // On timeout the shell is torn down because unread output would otherwise run
                    // into the next command's reply.
                    if (System.currentTimeMillis() > deadline) {
                        closeInternal()
                        available = false
                        return Result(-1, "", "timeout")
                    }
                    // Polling ready() instead of blocking on readLine keeps the deadline check
                    // reachable when the shell produces nothing.
                    if (!so.ready()) {
                        while (se.ready()) stderrBuf.append(chunk, 0, se.read(chunk))
                        Thread.sleep(2)
                        if (process?.isAlive != true) {
                            available = false
                            return Result(-1, stdoutBuf.toString(), "shell died")
                        }
                        continue
                    }
                    val line = so.readLine() ?: break
                    // Output without a final newline puts the marker at the end of its last line.
                    val at = line.indexOf(token)
                    if (at >= 0) {
                        if (at > 0) { if (stdoutBuf.isNotEmpty()) stdoutBuf.append('\n'); stdoutBuf.append(line, 0, at) }
                        // A missing or non-numeric exit code after the marker becomes -1.
                        rc = line.substring(at + token.length).trim().toIntOrNull() ?: -1
                        break
                    }
                    if (stdoutBuf.isNotEmpty()) stdoutBuf.append('\n')
                    stdoutBuf.append(line)
                }
                // 读 stderr 直到 errToken
                // Stderr gets only a short 500 ms window; if its marker is late, the result still
                // returns with whatever stderr has been read so far.
                val errDeadline = System.currentTimeMillis() + 500
                while (System.currentTimeMillis() < errDeadline && !stderrBuf.contains(errToken)) {
                    if (!se.ready()) { Thread.sleep(2); continue }
                    stderrBuf.append(chunk, 0, se.read(chunk))
                }
                // Stderr without a final newline puts its marker at the end of its last line.
                Result(rc, stdoutBuf.toString(), stderrBuf.toString().substringBefore(errToken).removeSuffix("\n"))
            } catch (e: Exception) {
                closeInternal()
                available = false
                Result(-1, "", e.toString())
            }
        }
    }

    private fun closeInternal() {
        try {
            // Asks the shell to exit on its own before destroy; write errors from an already-dead
            // pipe are ignored.
            stdin?.write("exit\n".toByteArray())
            stdin?.flush()
        } catch (_: Exception) { }
        try { process?.destroy() } catch (_: Exception) { }
        process = null
        stdin = null
        stdoutReader = null
        stderrReader = null
    }

    data class Result(val errno: Int, val stdout: String, val stderr: String)
}
