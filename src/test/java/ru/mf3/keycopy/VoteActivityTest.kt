/*
 * Drives VoteActivity under Robolectric against VoteServer, reached through StubServer.
 * VoteServer's mayVote, votes and ideas are shared objects that outlive each test, so they are
 * cleared first; a test grants dev1 the vote by adding it to mayVote. screen waits for the loading
 * text to go away, and tap waits until the status no longer ends in "…". Assertions read the
 * status text, the radio options and their tags, and the pending_vote preference.
 */
package ru.mf3.keycopy

import android.app.Activity
import android.content.Context
import android.provider.Settings
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer
import stubs.VoteServer
import stubs.openFromMain
import stubs.settle

@RunWith(RobolectricTestRunner::class)
class VoteActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("mf3", Context.MODE_PRIVATE)
    /**
     * Expected whenever the device is not in mayVote: the server then reports may_vote false on
     * load or refuses a post with no_code.
     */
    private val noCode = "Голосуют те, кто ввёл код. Введите код на главном экране."

    @Before fun up() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev1")
        VoteServer.mayVote.clear()
        VoteServer.votes.clear()
        VoteServer.ideas.clear()
        StubServer.start()
    }

    @After fun down() = StubServer.stop()

    private fun screen(): Activity {
        val a = Robolectric.buildActivity(VoteActivity::class.java).setup().get()
        // The status reads "Загружаю…" until the first GET answers, so reading it earlier would
        // see loading instead of the state.
        settle { a.status() != "Загружаю…" }
        return a
    }

    private fun Activity.status() = findViewById<TextView>(R.id.tvVoteStatus).text.toString()
    /**
     * Assumes every child of the group is a RadioButton; any other view would fail the cast.
     */
    private fun Activity.options() = findViewById<RadioGroup>(R.id.voteGroup).let { g ->
        (0 until g.childCount).map { g.getChildAt(it) as RadioButton }
    }
    /**
     * The tag holds the option key; singleOrNull yields null when none or more than one option is
     * checked.
     */
    private fun Activity.checkedKey() = options().singleOrNull { it.isChecked }?.tag

    private fun Activity.tap(id: Int): String {
        findViewById<Button>(id).performClick()
        settle { !status().endsWith("…") }
        return status()
    }

    @Test
    fun loadFromTheMainScreenForADeviceWithNoCodeAndBackCloses() {
        val a = openFromMain(R.id.btnVote)
        assertEquals(noCode, a.status())
        assertFalse(a.findViewById<Button>(R.id.btnVoteSend).isEnabled)
        // The tags follow the order of VoteServer's options array.
        assertEquals(listOf("history", "dark", "big_text"), a.options().map { it.tag })
        assertTrue(a.findViewById<TextView>(R.id.tvVoteDone).text.startsWith("Уже сделано по вашим голосам:\n• "))
        // The idea block stays hidden while the device has no vote of its own.
        assertEquals(View.GONE, a.findViewById<View>(R.id.llIdea).visibility)
        a.findViewById<Button>(R.id.btnVoteBack).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun loadWithNoServer() {
        // Stopped before the screen loads, so the very first GET fails.
        StubServer.stop()
        assertEquals("Нет связи с сервером. Проверьте интернет.", screen().status())
    }

    @Test
    fun offlineVoteIsSentOnLoadOnceTheDeviceMayVote() {
        // While dev1 may not vote, the server refuses the pending vote with no_code, and the
        // stored choice is kept.
        prefs.edit().putString("pending_vote", "dark").commit()
        screen()
        assertEquals("dark", prefs.getString("pending_vote", ""))
        VoteServer.mayVote.add("dev1")
        val a = screen()
        // screen returns once loading ends, so settle keeps polling until the pending vote is
        // removed and the returned mine checks dark.
        settle { !prefs.contains("pending_vote") && a.checkedKey() == "dark" }
        assertEquals("dark", VoteServer.votes["dev1"])
    }

    @Test
    fun voteIsRecordedOrKeptForLater() {
        VoteServer.mayVote.add("dev1")
        val a = screen()
        assertEquals("Выберите строку и нажмите «Голосовать». Передумать можно в любой момент.", a.status())
        // With nothing checked, the screen answers with a prompt.
        assertEquals("Сначала выберите строку", a.tap(R.id.btnVoteSend))
        a.options()[1].isChecked = true
        // One vote is below show_from, so the status names the threshold instead of a count.
        assertEquals(
            "Ваш голос учтён, передумать можно. Расклад покажем, когда наберётся 10 голосов.",
            a.tap(R.id.btnVoteSend)
        )
        assertEquals("dark", VoteServer.votes["dev1"])
        assertEquals("dark", a.checkedKey())
        a.options()[0].isChecked = true
        // A key missing from VoteServer's options gets bad_input, which the screen shows as not
        // accepted.
        a.options()[0].tag = "withdrawn"
        assertEquals("Голос не принят. Попробуйте позже.", a.tap(R.id.btnVoteSend))
        a.options()[0].tag = "history"
        VoteServer.mayVote.clear()
        assertEquals(noCode, a.tap(R.id.btnVoteSend))
        // With no server, the chosen key goes to pending_vote, and the server's recorded vote
        // stays dark.
        StubServer.stop()
        assertEquals("Нет связи. Выбор сохранён и уйдёт, когда появится интернет.", a.tap(R.id.btnVoteSend))
        assertEquals("history", prefs.getString("pending_vote", ""))
        assertEquals("dark", VoteServer.votes["dev1"])
    }

    @Test
    fun ideaAfterOwnVote() {
        VoteServer.mayVote.add("dev1")
        // A vote of its own already recorded makes the idea block visible on load.
        VoteServer.votes["dev1"] = "dark"
        val a = screen()
        val idea = a.findViewById<EditText>(R.id.etIdea)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.llIdea).visibility)
        idea.setText("   ")
        assertEquals("Напишите предложение, потом отправляйте", a.tap(R.id.btnIdeaSend))
        idea.setText(" Звук при записи ")
        // The idea arrives trimmed and the field is cleared after success.
        assertEquals("Предложение отправлено. Спасибо.", a.tap(R.id.btnIdeaSend))
        assertEquals(listOf("Звук при записи"), VoteServer.ideas)
        assertEquals("", idea.text.toString())
        idea.setText("Ещё")
        VoteServer.mayVote.clear()
        // Losing mayVote makes the server refuse with no_code, which shows the generic not-sent
        // text.
        assertEquals("Не отправилось. Попробуйте позже.", a.tap(R.id.btnIdeaSend))
        StubServer.stop()
        assertEquals("Нет связи. Попробуйте позже.", a.tap(R.id.btnIdeaSend))
    }

    @Test
    fun plannedBlockFoldsAndLabelsShowPercentAndTheCheckedNote() {
        VoteServer.mayVote.add("dev1")
        // d1–d4 vote dark and d5–d9 history; with dev1 on dark that makes 10 votes, so counts
        // show. Integer division gives dark 5*100/10 = 50, history 5*100/10 = 50 and big_text 0.
        for (i in 1..9) VoteServer.votes["d$i"] = if (i <= 4) "dark" else "history"
        VoteServer.votes["dev1"] = "dark"
        val a = screen()
        assertEquals("Ваш голос учтён, передумать можно. Проголосовало: 10", a.status())
        val labels = a.options().map { it.text }
        assertEquals("История записанных ключей   50%", labels[0].toString())
        assertEquals("Тёмная тема   50%\nМеньше слепит вечером", labels[1].toString())
        // The description line carries exactly one RelativeSizeSpan, starting at the "\n" right
        // after the percent.
        val span = (labels[1] as Spanned).getSpans(0, labels[1].length, RelativeSizeSpan::class.java).single()
        assertEquals("Тёмная тема   50%".length, (labels[1] as Spanned).getSpanStart(span))
        assertEquals("Крупный текст на всех экранах   0%", labels[2].toString())

        val soon = a.findViewById<TextView>(R.id.tvSoon)
        // tap is used only for its wait; this button does not change the status.
        a.tap(R.id.btnSoon)
        assertEquals(View.VISIBLE, soon.visibility)
        assertTrue(soon.text.startsWith("• Подсказки для других домофонов"))
        assertEquals("Свернуть", a.findViewById<Button>(R.id.btnSoon).text)
        a.tap(R.id.btnSoon)
        assertEquals(View.GONE, soon.visibility)
        assertEquals("Что ещё задумано", a.findViewById<Button>(R.id.btnSoon).text)
    }
}
