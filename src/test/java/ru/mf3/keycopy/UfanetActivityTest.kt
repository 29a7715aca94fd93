/*
 * Exercises UfanetActivity with no network. It covers the intro text and each case button's steps,
 * the larger plain-language text that btnSimple toggles on and off, the view intents the two link
 * buttons start, and the toast shown when no activity can open a link.
 */
package ru.mf3.keycopy

import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.openFromMain

@RunWith(RobolectricTestRunner::class)
class UfanetActivityTest {
    /**
     * JUnit creates a new instance of the class for each test, so every test gets a freshly set-up
     * activity.
     */
    private val a = Robolectric.buildActivity(UfanetActivity::class.java).setup().get()
    private val steps = a.findViewById<TextView>(R.id.tvSteps)
    private fun tap(id: Int) = a.findViewById<Button>(id).performClick()

    @Test
    fun introThenEachCaseShowsItsStepsAndBackCloses() {
        // Opens the screen through MainActivity instead, hiding the a and steps fields for this
        // test.
        val a = openFromMain(R.id.btnUfanet)
        val steps = a.findViewById<TextView>(R.id.tvSteps)
        assertTrue(steps.text.startsWith("Помогаем активировать ключ Уфанет"))
        val starts = mapOf(
            R.id.btnCase1 to "Есть приложение", R.id.btnCase2 to "Нет ни приложения",
            R.id.btnCase3 to "Не выходит", R.id.btnCase4 to "Первые три ступени"
        )
        for ((id, start) in starts) {
            a.findViewById<Button>(id).performClick()
            assertTrue(steps.text.startsWith(start))
        }
        a.findViewById<Button>(R.id.btnBack).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun plainerTextsAreLargerAndSwitchBack() {
        // textSize reports pixels, so the expected sp values are converted with the activity's
        // display metrics.
        fun sp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, a.resources.displayMetrics)
        tap(R.id.btnCase2)
        tap(R.id.btnSimple)
        assertTrue(steps.text.startsWith("Что делаем: получим доступ"))
        assertEquals("Обычный текст", a.findViewById<Button>(R.id.btnSimple).text)
        assertEquals(sp(19f), steps.textSize, 0.01f)
        tap(R.id.btnSimple)
        assertTrue(steps.text.startsWith("Нет ни приложения"))
        assertEquals("Объяснять проще", a.findViewById<Button>(R.id.btnSimple).text)
        assertEquals(sp(15f), steps.textSize, 0.01f)
    }

    @Test
    fun linksOpenInABrowserOrToastWhenNoneCan() {
        // Each link button must start ACTION_VIEW with its URL constant as the data.
        for ((id, url) in listOf(R.id.btnUfOrig to UfanetActivity.URL_ORIG, R.id.btnUfSteps to UfanetActivity.URL_ACT)) {
            tap(id)
            val started = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(Uri.parse(url), started.data)
        }
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for intents
        // that no registered activity handles, so the next tap must end in the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        tap(R.id.btnUfOrig)
        assertEquals("Не нашлось, чем открыть страницу", ShadowToast.getTextOfLatestToast())
    }
}
