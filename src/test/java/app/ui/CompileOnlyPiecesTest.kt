/*
 * Exercises small UI helpers by calling them directly: a start/finish toggle, a flag that turns on
 * after a delay, timeout labels and a fixed-share progress callback. The toggle and callback tests
 * need no window. The flag and label tests compose content through ui and check the text shown,
 * and the flag test moves time by advancing the test's main clock.
 */
package app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pieces no caller reaches yet, called directly where they hold logic. */
@OptIn(ExperimentalTestApi::class)
class CompileOnlyPiecesTest {
    /**
     * canStart(false) is refused, markComplete closes both sides, and clearStarted and
     * clearFinished each reopen only their own side.
     */
    @Test fun toggleStateOffersStartAndFinishOnceUntilCleared() {
        val s = ToggleState()
        assertTrue(s.canStart(true) && s.canFinish(true) && !s.canStart(false))
        s.markComplete()
        assertFalse(s.canStart(true) || s.canFinish(true))
        s.clearStarted()
        assertTrue(s.canStart(true) && !s.canFinish(true))
        s.clearFinished()
        assertTrue(s.canFinish(true))
    }

    @Test fun aTimedFlagTurnsOnAfterItsDurationAndOffAtOnce() = ui {
        var flag by mutableStateOf(true)
        setContent { Text(if (rememberTimedFlag(flag, 3000)) "on" else "off") }
        assertTrue(text("off"))
        // 3100 ms passes the 3000 ms duration, while turning the flag off needs no clock advance
        // at all.
        mainClock.advanceTimeBy(3100)
        until { text("on") }
        flag = false
        until { text("off") }
    }

    @Test fun timeoutLabelsShowWholeSecondsOrCustom() = ui {
        // -1 shows Custom, 1500 ms drops its fraction to 1s, and -2500 ms keeps its sign as -2s.
        setContent { TimeoutLabel.timeoutLabelLambda(-1L); TimeoutLabel.timeoutLabelLambda(1500L); TimeoutLabel.timeoutLabelLambda(-2500L) }
        assertTrue(text("Custom") && text("1s") && text("-2s"))
    }

    @Test fun floatProgressCallbackReportsItsFixedShare() = runBlocking {
        val seen = mutableListOf<Float>()
        val callback = FloatProgressCallback({ seen += it }, 0.25f)
        // Both calls report 0.25, so the share is reported as it is and not added up.
        callback(this)
        callback(this)
        assertEquals(listOf(0.25f, 0.25f), seen)
    }
}
