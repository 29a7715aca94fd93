/*
 * Checks that the package's launch intent targets MainActivity, and that each of its three buttons
 * starts the matching screen. The screens are opened through openFromMain, which taps the button
 * and builds the activity from the intent it started.
 */
package ru.mf3.keycopy

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.openFromMain

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherIsTheMainScreenAndItsButtonsOpenTheScreens() {
        val app = RuntimeEnvironment.getApplication()
        // The !! makes the test fail at once if no launch intent resolves for the package.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertEquals(CodeActivity::class.java, openFromMain(R.id.btnCode).javaClass)
        assertEquals(VoteActivity::class.java, openFromMain(R.id.btnVote).javaClass)
        assertEquals(UfanetActivity::class.java, openFromMain(R.id.btnUfanet).javaClass)
    }
}
