/*
 * Lets the user redeem an activation code: the code and the phone's ANDROID_ID are posted as JSON
 * to the redeem endpoint on a background thread, and a success adds the returned quota to the
 * "remaining" counter in the "mf3" preferences. Codes already in the local "applied" set are
 * rejected before any request is made. If the server reports the code as bound to another phone, a
 * move button appears. askMove then resends the code with a move flag and, depending on the
 * answer, stores it as pending, reruns redeem or shows the reason. Every view update is posted
 * back through runOnUiThread.
 */
package ru.mf3.keycopy

import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Activation-code screen. Redeems a code against the server and adds the
// granted quota to the locally stored counter.
class CodeActivity : AppCompatActivity() {

    private lateinit var etCode: EditText
    private lateinit var status: TextView
    /**
     * Set only when redeem gets "used_other_device"; askMove returns without doing anything while
     * this is empty.
     */
    private var lastCode = ""

    // Asks to move a code that is already bound to another phone.
    private lateinit var btnMove: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_code)

        etCode = findViewById(R.id.etCode)
        status = findViewById(R.id.tvCodeStatus)
        findViewById<Button>(R.id.btnRedeem).setOnClickListener { redeem() }
        findViewById<Button>(R.id.btnCodeBack).setOnClickListener { finish() }
        btnMove = findViewById(R.id.btnMove)
        btnMove.setOnClickListener { askMove() }

        // A code whose move request is still pending: prefill it and tell the
        // user to keep the internet on.
        val prefs = getSharedPreferences("mf3", MODE_PRIVATE)
        // Written by askMove when a move request is accepted; here it is only used to prefill the
        // field and show the waiting message, and nothing in this class clears it.
        val pending = prefs.getString("pending_code", "") ?: ""
        if (pending.isNotEmpty()) {
            etCode.setText(pending)
            status.text = "Просьба перенести код отправлена старшему. Как только он перенесёт, приложение подхватит код само — держите интернет включённым."
        }
    }

    private fun redeem() {
        // Trimming and uppercasing make " ab12 " and "AB12" the same code, both for the
        // applied-set check and for the request.
        val code = etCode.text.toString().trim().uppercase()
        if (code.isEmpty()) { status.text = "Введите код"; return }

        val prefs = getSharedPreferences("mf3", MODE_PRIVATE)
        // The stored set is copied, not changed in place; the copy is written back after a
        // successful redeem.
        val applied = HashSet(prefs.getStringSet("applied", HashSet()) ?: HashSet())
        if (applied.contains(code)) {
            status.text = "Этот код уже активирован на этом телефоне"
            return
        }

        // If ANDROID_ID is null, the literal "unknown" is sent as the device value.
        val ssaid = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        status.text = "Проверяем…"
        // The button is hidden on each attempt, so it stays visible only after the latest answer
        // was "used_other_device".
        btnMove.visibility = View.GONE
        // Any exception, including a timeout, an HTTP error status raised by getInputStream or a
        // reply that is not JSON, reaches the catch and is shown as a connection problem.
        Thread {
            try {
                val url = URL("https://license.example/redeem.php")
                val con = url.openConnection() as HttpURLConnection
                con.requestMethod = "POST"
                con.setRequestProperty("Content-Type", "application/json")
                con.doOutput = true
                con.connectTimeout = 10000
                con.readTimeout = 10000
                val body = JSONObject().put("code", code).put("device", ssaid).toString()
                con.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val text = con.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val j = JSONObject(text)
                runOnUiThread {
                    if (j.optBoolean("ok")) {
                        // Server accepted the code: add its quota to the local
                        // counter, remember the code and unlock the app.
                        val q = j.optInt("quota")
                        // Example: remaining 3 and quota 5 store and show 8. optInt yields 0 when
                        // quota is absent, so an ok without a quota still unlocks the app and
                        // records the code.
                        val cur = prefs.getInt("remaining", 0)
                        applied.add(code)
                        prefs.edit()
                            .putInt("remaining", cur + q)
                            .putStringSet("applied", applied)
                            .putBoolean("unlocked", true)
                            .apply()
                        status.text = "Разблокировано: +$q активаций. Всего доступно: ${cur + q}"
                    } else {
                        val reason = j.optString("reason")
                        // Only the "used_other_device" branch sets lastCode and shows the move
                        // button; every other reason just picks a message.
                        status.text = when (reason) {
                            "used_other_device" -> {
                                lastCode = code
                                btnMove.visibility = View.VISIBLE
                                "Код уже привязан к другому телефону.\n" +
                                    "Если это ваш код, а телефон сменился — нажмите кнопку ниже: старший перенесёт код, приложение подхватит его само."
                            }
                            "not_found" -> "Код не найден — проверьте ввод"
                            "bad_input" -> "Код в неверном формате"
                            else -> "Не получилось, попробуйте ещё раз"
                        }
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    status.text = "Нет связи с сервером. Проверьте интернет и повторите"
                }
            }
        }.start()
    }

    // Sends a request to move the last rejected code to this phone.
    private fun askMove() {
        val code = lastCode
        if (code.isEmpty()) return
        val prefs = getSharedPreferences("mf3", MODE_PRIVATE)
        val ssaid = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        status.text = "Отправляю просьбу…"
        // The button stays disabled while the request runs and is re-enabled on every outcome,
        // including the catch.
        btnMove.isEnabled = false
        Thread {
            try {
                val url = URL("https://license.example/redeem.php")
                val con = url.openConnection() as HttpURLConnection
                con.requestMethod = "POST"
                con.setRequestProperty("Content-Type", "application/json")
                con.doOutput = true
                con.connectTimeout = 10000
                con.readTimeout = 10000
                val body = JSONObject()
                    .put("code", code).put("device", ssaid).put("move", 1).toString()
                con.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val text = con.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val j = JSONObject(text)
                runOnUiThread {
                    btnMove.isEnabled = true
                    when {
                        // "same" means the code is already bound to this phone, so a normal redeem
                        // runs. redeem reads etCode rather than lastCode, so it uses whatever text
                        // the field holds now.
                        j.optBoolean("ok") && j.optString("status") == "same" -> {
                            // Already bound to this phone.
                            redeem()
                        }
                        // The pending code is saved with pending_at set to 0L, and onCreate shows
                        // it again the next time the screen opens.
                        j.optBoolean("ok") -> {
                            // Move request accepted: keep the code as pending.
                            prefs.edit().putString("pending_code", code)
                                .putLong("pending_at", 0L).apply()
                            btnMove.visibility = View.GONE
                            status.text = "Просьба отправлена. Когда старший перенесёт код, приложение подхватит его само — держите интернет включённым. Обычно в тот же день."
                        }
                        // "free" means the code is not bound to any phone, so the ordinary redeem
                        // request is tried instead.
                        j.optString("reason") == "free" -> {
                            redeem()
                        }
                        j.optString("reason") == "not_found" -> {
                            status.text = "Код не найден — проверьте ввод"
                        }
                        else -> status.text = "Не получилось отправить просьбу. Попробуйте ещё раз или напишите старшему"
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    btnMove.isEnabled = true
                    status.text = "Нет связи с сервером. Проверьте интернет и повторите"
                }
            }
        }.start()
    }
}
