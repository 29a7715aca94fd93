/*
 * Runs a feature vote against a JSON server. onCreate wires the views and calls load, which
 * fetches the vote state on a background thread and passes it to render on the UI thread. render
 * rebuilds the radio rows, the "done" and "planned" text blocks and the status line from that one
 * response, and paintOptions then captions each row. send and sendIdea POST a JSON body and, when
 * the reply has ok=true, re-render from that reply. A vote that cannot reach the server is stored
 * under "pending_vote" in preferences, and load posts it again once the server reports may_vote.
 */
package ru.mf3.keycopy

import android.content.SharedPreferences
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

// Голосование за функции: голосует только тот, кто ввёл код.
// Показывает уже сделанное и список задуманного без сроков.
class VoteActivity : AppCompatActivity() {

    /**
     * In this class the "mf3" preferences hold only the "pending_vote" key: send writes or clears
     * it, and load reads and clears it.
     */
    private fun prefs(): SharedPreferences =
        getSharedPreferences("mf3", MODE_PRIVATE)

    /**
     * percent stays null when the server omits the field, so paintOptions shows the bare label for
     * that row.
     */
    private data class Opt(val key: String, val label: String, val note: String, val percent: Int?)

    private lateinit var group: RadioGroup
    private lateinit var status: TextView
    private lateinit var tvDone: TextView
    private lateinit var tvSoon: TextView
    private lateinit var btnSoon: Button
    private lateinit var btnSend: Button
    private lateinit var llIdea: LinearLayout
    private lateinit var etIdea: EditText

    /**
     * Sent with every request and stays "unknown" if ANDROID_ID comes back null.
     */
    private var device = "unknown"
    /**
     * Kept in the same order as the RadioGroup children, because paintOptions pairs rows and
     * options by index.
     */
    private val opts = mutableListOf<Opt>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vote)

        group = findViewById(R.id.voteGroup)
        status = findViewById(R.id.tvVoteStatus)
        tvDone = findViewById(R.id.tvVoteDone)
        tvSoon = findViewById(R.id.tvSoon)
        btnSoon = findViewById(R.id.btnSoon)
        btnSend = findViewById(R.id.btnVoteSend)
        llIdea = findViewById(R.id.llIdea)
        etIdea = findViewById(R.id.etIdea)

        device = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"

        findViewById<Button>(R.id.btnVoteBack).setOnClickListener { finish() }
        btnSend.setOnClickListener { send() }
        findViewById<Button>(R.id.btnIdeaSend).setOnClickListener { sendIdea() }

        // Свернуть/развернуть «Что ещё задумано»
        btnSoon.setOnClickListener {
            // Only VISIBLE counts as open; any other state, GONE included, opens the block on this
            // click.
            val open = tvSoon.visibility == View.VISIBLE
            tvSoon.visibility = if (open) View.GONE else View.VISIBLE
            btnSoon.text = if (open) "Что ещё задумано" else "Свернуть"
        }

        // При новом выборе перерисовываем подписи строк
        group.setOnCheckedChangeListener { _, _ -> paintOptions() }

        load()
    }

    // один запрос к серверу; GET с ?device=, POST с JSON-телом
    private fun call(method: String, body: String?): org.json.JSONObject {
        val url = java.net.URL(
            if (method == "GET") "https://vote.example/vote.php?device=$device"
            else                 "https://vote.example/vote.php"
        )
        val con = url.openConnection() as java.net.HttpURLConnection
        con.requestMethod = method
        con.connectTimeout = 10000
        con.readTimeout = 10000
        if (body != null) {
            con.doOutput = true
            con.setRequestProperty("Content-Type", "application/json")
            con.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        val txt = con.inputStream.bufferedReader().use { it.readText() }
        return org.json.JSONObject(txt)
    }

    private fun load() {
        status.text = "Загружаю…"
        // The fetch and any pending resend both run off the UI thread, and every view change goes
        // back through runOnUiThread.
        Thread {
            try {
                val j = call("GET", null)
                runOnUiThread { render(j) }
                // Подставим прошлый офлайн-выбор и тихо отправим без клика
                val pending = prefs().getString("pending_vote", "") ?: ""
                val mayVote = j.optBoolean("may_vote", false)
                // Resends only when a vote was saved offline and the server now allows voting.
                // Otherwise the saved key waits for the next load, and it also stays stored if the
                // POST reply lacks ok=true.
                if (pending.isNotEmpty() && mayVote) {
                    val body = org.json.JSONObject()
                        .put("device", device).put("opt", pending).toString()
                    val r = call("POST", body)
                    if (r.optBoolean("ok", false)) {
                        prefs().edit().remove("pending_vote").apply()
                        runOnUiThread { render(r) }
                    }
                }
            } catch (e: Exception) {
                // Covers a failed GET and a failed resend alike, so the stored key survives either
                // one.
                runOnUiThread { status.text = "Нет связи с сервером. Проверьте интернет." }
            }
        }.start()
    }

    private fun render(j: org.json.JSONObject) {
        val mine = j.optString("mine")
        val total = j.optInt("total")
        val mayVote = j.optBoolean("may_vote", false)
        val showCounts = j.optBoolean("show_counts", false)
        // Vote count at which counts are promised; 10 when the server omits it.
        val showFrom = j.optInt("show_from", 10)

        // Уже сделанное
        val done = j.optJSONArray("done")
        if (done != null && done.length() > 0) {
            val sb = StringBuilder("Уже сделано по вашим голосам:")
            for (i in 0 until done.length()) {
                val o = done.getJSONObject(i)
                sb.append("\n• ").append(o.optString("label"))
                val note = o.optString("note")
                if (note.isNotEmpty()) sb.append(" — ").append(note)
            }
            tvDone.text = sb.toString()
            tvDone.visibility = View.VISIBLE
        } else {
            tvDone.visibility = View.GONE
        }

        // Сами пункты
        opts.clear()
        val arr = j.optJSONArray("options")
        if (arr != null) for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            opts.add(Opt(
                o.optString("key"), o.optString("label"), o.optString("note"),
                if (o.has("percent")) o.optInt("percent") else null
            ))
        }
        // With the listener detached, checking the row that matches "mine" triggers no repaint. A
        // single paintOptions call after the loop captions every row at once.
        group.setOnCheckedChangeListener(null)
        group.removeAllViews()
        for (o in opts) {
            val rb = RadioButton(this).apply {
                id = View.generateViewId()
                // The row gets no text here, because paintOptions sets it from opts by index.
                tag = o.key                     // ключ — в тег, текст — для показа
                textSize = 16f
                setPadding(8, 20, 8, 20)
            }
            group.addView(rb)
            // mine is "" when the server sends none, so normally no row starts checked.
            if (o.key == mine) rb.isChecked = true
        }
        paintOptions()
        group.setOnCheckedChangeListener { _, _ -> paintOptions() }

        // Задуманное — единый раскрывающийся блок
        val soon = j.optJSONArray("soon")
        if (soon != null && soon.length() > 0) {
            val sb = StringBuilder()
            for (i in 0 until soon.length()) {
                val o = soon.getJSONObject(i)
                if (i > 0) sb.append("\n\n")
                sb.append("• ").append(o.optString("label"))
                val note = o.optString("note")
                if (note.isNotEmpty()) sb.append("\n").append(note)
            }
            sb.append("\n\nСроков тут нет. Это то, что задумано, а порядок решает голосование.")
            tvSoon.text = sb.toString()
            btnSoon.visibility = View.VISIBLE
        } else {
            btnSoon.visibility = View.GONE
            tvSoon.visibility = View.GONE
        }

        btnSend.isEnabled = mayVote
        // Checked in order: no voting right overrides everything, then no vote yet, then the
        // show_counts flag. For example, may_vote=true, mine="x", show_counts=false and
        // show_from=10 give the "when 10 votes" message.
        status.text = when {
            !mayVote -> "Голосуют те, кто ввёл код. Введите код на главном экране."
            mine.isEmpty() -> "Выберите строку и нажмите «Голосовать». Передумать можно в любой момент."
            showCounts -> "Ваш голос учтён, передумать можно. Проголосовало: $total"
            else -> "Ваш голос учтён, передумать можно. Расклад покажем, когда наберётся $showFrom голосов."
        }
        // Поле для своей идеи — только после своего голоса
        llIdea.visibility = if (mayVote && mine.isNotEmpty()) View.VISIBLE else View.GONE
    }

    // подписи строк: процент, а у выбранной строки ещё и пояснение
    private fun paintOptions() {
        val selId = group.checkedRadioButtonId
        for (i in 0 until group.childCount) {
            val rb = group.getChildAt(i) as? RadioButton ?: continue
            // A child with no matching Opt keeps whatever text it already has.
            val o = opts.getOrNull(i) ?: continue
            // Example: label "Export" with percent 42 becomes "Export   42%", separated by three
            // spaces.
            val base = if (o.percent != null) "${o.label}   ${o.percent}%" else o.label
            if (rb.id == selId && o.note.isNotEmpty()) {
                // строка из двух строк: под выбором — пояснение чуть мельче
                val full = "$base\n${o.note}"
                val sp = android.text.SpannableString(full)
                // The span starts at base.length, which is the newline, so only the note shrinks
                // to 85% and the first line keeps full size.
                sp.setSpan(
                    android.text.style.RelativeSizeSpan(0.85f),
                    base.length, full.length,
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                rb.text = sp
            } else {
                rb.text = base
            }
        }
    }

    private fun send() {
        val checked = group.checkedRadioButtonId
        if (checked == View.NO_ID) { status.text = "Сначала выберите строку"; return }
        // The key is read from the tag set in render, and a tag that is not a String silently
        // aborts the send.
        val key = findViewById<RadioButton>(checked).tag as? String ?: return
        status.text = "Отправляю…"
        Thread {
            try {
                val body = org.json.JSONObject().put("device", device).put("opt", key).toString()
                val j = call("POST", body)
                runOnUiThread {
                    if (j.optBoolean("ok", false)) {
                        prefs().edit().remove("pending_vote").apply()
                        render(j)
                    } else {
                        // "no_code" is the only server reason with its own message; every other
                        // refusal gets the generic text.
                        if (j.optString("reason") == "no_code")
                            status.text = "Голосуют те, кто ввёл код. Введите код на главном экране."
                        else
                            status.text = "Голос не принят. Попробуйте позже."
                    }
                }
            } catch (e: Exception) {
                // оффлайн: не теряем выбор, ждём интернета
                prefs().edit().putString("pending_vote", key).apply()
                // Any exception lands here, a malformed reply included. The key is already stored,
                // so the next load resends it when may_vote is true.
                runOnUiThread {
                    status.text = "Нет связи. Выбор сохранён и уйдёт, когда появится интернет."
                }
            }
        }.start()
    }

    // Отправить свою идею на сервер.
    private fun sendIdea() {
        // Trimmed, so input made only of whitespace is rejected before any network call.
        val txt = etIdea.text.toString().trim()
        if (txt.isEmpty()) { status.text = "Напишите предложение, потом отправляйте"; return }
        status.text = "Отправляю…"
        Thread {
            try {
                val body = org.json.JSONObject()
                    .put("device", device).put("idea", txt).toString()
                val j = call("POST", body)
                runOnUiThread {
                    if (j.optBoolean("ok", false)) {
                        etIdea.setText("")
                        // render overwrites the status line, so the thank-you text set right after
                        // it is what stays on screen.
                        render(j)   // обновит счётчик и список
                        status.text = "Предложение отправлено. Спасибо."
                    } else {
                        status.text = "Не отправилось. Попробуйте позже."
                    }
                }
            } catch (e: Exception) {
                // Unlike a vote, an idea is not stored for later, so the text stays in the field
                // for a manual retry.
                runOnUiThread { status.text = "Нет связи. Попробуйте позже." }
            }
        }.start()
    }
}
