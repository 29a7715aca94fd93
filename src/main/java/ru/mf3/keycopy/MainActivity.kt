/*
 * Shows the launcher screen, whose three buttons each start a different screen through an explicit
 * intent.
 */
package ru.mf3.keycopy

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

// Main screen: one button for each of the app's screens.
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<Button>(R.id.btnCode).setOnClickListener { open(CodeActivity::class.java) }
        findViewById<Button>(R.id.btnVote).setOnClickListener { open(VoteActivity::class.java) }
        findViewById<Button>(R.id.btnUfanet).setOnClickListener { open(UfanetActivity::class.java) }
    }

    /**
     * The intent names the target class directly and carries no extras, so the opened screen gets
     * no data from this one.
     */
    private fun open(screen: Class<*>) = startActivity(Intent(this, screen))
}
