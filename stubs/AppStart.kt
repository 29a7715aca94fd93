// Stand-in for the phone: runs the app under Robolectric with this folder's stand-ins up, opens
// MainActivity and each screen that its buttons open, and prints what each shows.
// Run: mvn -q test -Dtest=AppStart
package stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.mf3.keycopy.MainActivity
import ru.mf3.keycopy.R

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        StubServer.start()
        show(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        for (id in intArrayOf(R.id.btnCode, R.id.btnVote, R.id.btnUfanet)) show(openFromMain(id))
        StubServer.stop()
    }

    private fun show(a: Activity) {
        println("== ${a.javaClass.simpleName}")
        screenText(a.findViewById(android.R.id.content)).forEach { println("  " + it.replace("\n", "\n  ")) }
    }
}

/** Opens MainActivity, taps its button [id] and returns the screen that it starts, once settled. */
fun openFromMain(id: Int): Activity {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.findViewById<Button>(id).performClick()
    val intent = shadowOf(main).nextStartedActivity
    @Suppress("UNCHECKED_CAST")
    val screen = Class.forName(intent.component!!.className) as Class<Activity>
    val a = Robolectric.buildActivity(screen, intent).setup().get()
    // The screens' texts for work in progress end with "…".
    settle { screenText(a.findViewById(android.R.id.content)).none { it.endsWith("…") } }
    return a
}

/** Runs the main looper until [done] holds: the screens get their answers on worker threads. */
fun settle(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "the screen did not settle" }
        Thread.sleep(10)
    }
}

/** The texts of the shown views, buttons in brackets, a checked choice marked. */
fun screenText(v: View): List<String> = when {
    !v.isShown -> emptyList()
    v is ViewGroup -> (0 until v.childCount).flatMap { screenText(v.getChildAt(it)) }
    v is CompoundButton -> listOf((if (v.isChecked) "(x) " else "( ) ") + v.text)
    v is Button -> listOf("[${v.text}]")
    v is TextView -> listOf(v.text.ifEmpty { v.hint ?: "" }.toString()).filter { it.isNotEmpty() }
    else -> emptyList()
}
