/*
 * Drives CodeActivity under Robolectric against StubServer's local HTTP server, which receives the
 * app's https requests. Each action goes through tap or redeem, which wait with settle until the
 * status text stops ending in "…" and then return that text for comparison. By default every
 * redeem is refused by LicenceServer; answer swaps in a per-test handler that scripts refusals or
 * a move acceptance and records each request body in sent. The "mf3" preferences are checked for
 * applied codes, the unlocked flag and pending_code.
 */
package ru.mf3.keycopy

import android.app.Activity
import android.content.Context
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer
import stubs.StubServer.refusal
import stubs.openFromMain
import stubs.settle

@RunWith(RobolectricTestRunner::class)
class CodeActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("mf3", Context.MODE_PRIVATE)
    /**
     * Filled by answer's handler on the HTTP server's thread in arrival order, and read only after
     * settle has returned.
     */
    private val sent = mutableListOf<JSONObject>()

    @Before fun up() {
        // A fixed device id, so the recorded bodies can be compared with exact JSON containing
        // dev1.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev1")
        // start reuses a running server, so every test begins with one even when an earlier test
        // stopped it.
        StubServer.start()
    }

    /**
     * stop drops the server, so the next test's start builds a new one with the default handlers
     * and loses any context swapped in by answer.
     */
    @After fun down() = StubServer.stop()

    private fun screen() = Robolectric.buildActivity(CodeActivity::class.java).setup().get()

    private fun Activity.status() = findViewById<TextView>(R.id.tvCodeStatus).text.toString()

    /** Taps [id] and waits for the answer. */
    private fun Activity.tap(id: Int): String {
        findViewById<Button>(id).performClick()
        // settle runs the main looper until the condition holds and throws after 15 seconds.
        settle { !status().endsWith("…") }
        return status()
    }

    private fun Activity.redeem(code: String): String {
        findViewById<EditText>(R.id.etCode).setText(code)
        return tap(R.id.btnRedeem)
    }

    /** The test's own licence answers (refusals, or a move request accepted), recording each body. */
    private fun answer(reply: (JSONObject) -> JSONObject) = StubServer.start().run {
        removeContext("/redeem.php")
        createContext("/redeem.php") { ex -> StubServer.body(ex).let { sent += it; StubServer.reply(ex, reply(it)) } }
    }

    @Test
    fun codeFromTheMainScreenIsRefusedByTheLicenceStandInAndBackCloses() {
        val a = openFromMain(R.id.btnCode)
        // LicenceServer answers not_found to any non-empty code, so the padded lower-case input
        // gets the not-found text.
        assertEquals("Код не найден — проверьте ввод", a.redeem(" ab12 "))
        // A refused code must leave the preferences untouched: no applied set and no unlocked
        // flag.
        assertTrue(prefs.getStringSet("applied", null) == null && !prefs.getBoolean("unlocked", false))
        a.findViewById<Button>(R.id.btnCodeBack).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun blankOrAppliedCodesStayOnThePhoneAndOthersNeedTheServer() {
        // With no server, only the third call can need the network; the first two answers must
        // come from the phone.
        StubServer.stop()
        val a = screen()
        assertEquals("Введите код", a.redeem("   "))
        // commit writes synchronously, so the next tap already sees AB12, which " ab12 " matches
        // once trimmed and upper-cased.
        prefs.edit().putStringSet("applied", setOf("AB12")).commit()
        assertEquals("Этот код уже активирован на этом телефоне", a.redeem(" ab12 "))
        assertEquals("Нет связи с сервером. Проверьте интернет и повторите", a.redeem("CD34"))
    }

    @Test
    fun refusalsShowTheirReasons() {
        val a = screen()
        for ((reason, text) in listOf(
            "bad_input" to "Код в неверном формате", "expired" to "Не получилось, попробуйте ещё раз"
        )) {
            answer { refusal(reason) }
            assertEquals(text, a.redeem("AB12"))
        }
    }

    @Test
    fun codeBoundToAnotherPhoneCanBeAskedToMove() {
        // Only a body carrying move is accepted; a plain redeem is always refused as
        // used_other_device.
        answer { if (it.has("move")) JSONObject().put("ok", true) else refusal("used_other_device") }
        val a = screen()
        val move = a.findViewById<Button>(R.id.btnMove)
        assertTrue(a.redeem(" ab12 ").startsWith("Код уже привязан к другому телефону."))
        assertEquals(View.VISIBLE, move.visibility)
        assertTrue(a.tap(R.id.btnMove).startsWith("Просьба отправлена."))
        // The plain redeem is sent first with the code trimmed and upper-cased; the move request
        // repeats it with move set to 1.
        assertEquals("{\"code\":\"AB12\",\"device\":\"dev1\"}", sent[0].toString())
        assertEquals("{\"code\":\"AB12\",\"device\":\"dev1\",\"move\":1}", sent[1].toString())
        assertEquals("AB12", prefs.getString("pending_code", ""))
        assertEquals(View.GONE, move.visibility)
    }

    @Test
    fun eachAnswerToAMoveRequest() {
        var moveAnswer = JSONObject()
        answer { if (it.has("move")) moveAnswer else refusal("used_other_device") }
        val a = screen()
        a.redeem("AB12")
        // "same" and "free" redeem the code again.
        for (j in listOf(JSONObject().put("ok", true).put("status", "same"), refusal("free"))) {
            moveAnswer = j
            sent.clear()
            assertTrue(a.tap(R.id.btnMove).startsWith("Код уже привязан"))
            assertEquals(listOf(true, false), sent.map { it.has("move") })
        }
        // not_found, locked and a stopped server each end the move attempt. The button stays
        // enabled, and pending_code is never stored.
        moveAnswer = refusal("not_found")
        assertEquals("Код не найден — проверьте ввод", a.tap(R.id.btnMove))
        moveAnswer = refusal("locked")
        assertTrue(a.tap(R.id.btnMove).startsWith("Не получилось отправить просьбу."))
        StubServer.stop()
        assertEquals("Нет связи с сервером. Проверьте интернет и повторите", a.tap(R.id.btnMove))
        assertTrue(a.findViewById<Button>(R.id.btnMove).isEnabled)
        assertEquals("", prefs.getString("pending_code", ""))
    }

    @Test
    fun reopenedWhileAMoveIsPendingShowsTheCode() {
        // Stored before the screen is built, so it is read when the activity is created.
        prefs.edit().putString("pending_code", "AB12").commit()
        val a = screen()
        assertEquals("AB12", a.findViewById<EditText>(R.id.etCode).text.toString())
        assertTrue(a.status().startsWith("Просьба перенести код отправлена старшему."))
    }
}
