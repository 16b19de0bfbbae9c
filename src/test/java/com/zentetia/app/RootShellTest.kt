/*
 * Checks RootShell.execute directly. Variables persist across calls in one shell, and a timeout or
 * an exited shell gives an error Result. The next call still gets a working shell. Output splits
 * correctly without a final newline or with 200000 bytes of stderr.
 */
package com.zentetia.app

import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules that the bridge's jobs rest on, with stubs/su first on PATH as the build sets it. */
class RootShellTest {

    @Test
    fun oneShellServesEveryCommand() {
        RootShell.execute("ZT_SEEN=kept")
        assertEquals("kept", RootShell.execute("echo \$ZT_SEEN").stdout)
    }

    @Test
    fun aTimedOutOrDeadShellIsReplacedByTheNextCommand() {
        assertEquals(RootShell.Result(-1, "", "timeout"), RootShell.execute("sleep 2", 200))
        assertEquals(RootShell.Result(0, "back", ""), RootShell.execute("echo back"))
        assertEquals("shell died", RootShell.execute("exit").stderr)
        assertEquals(RootShell.Result(0, "again", ""), RootShell.execute("echo again"))
    }

    @Test
    fun outputWithoutAFinalNewlineAndAFullStderrPipeStillEndAtTheirMarkers() {
        assertEquals(RootShell.Result(1, "a\nb", "e"), RootShell.execute("printf 'a\\nb'; printf e >&2; false", 2000))
        val loud = RootShell.execute("head -c 200000 /dev/zero | tr '\\0' x >&2; echo done", 2000)
        // Stderr is compared by length only, which still requires all 200000 bytes to arrive.
        assertEquals(RootShell.Result(0, "done", "200000"), loud.copy(stderr = loud.stderr.length.toString()))
    }
}
