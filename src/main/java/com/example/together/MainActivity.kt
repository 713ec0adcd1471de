/*
 * Builds a single vertical screen in code that shows how long it has been since a stored start and
 * sets that start. The screen has two lines of text for the calendar duration and the elapsed
 * time, a button that opens a date picker and then a time picker, and two switches for the monthly
 * and yearly notices. User input goes to the view model. Every view gets its content back from one
 * of the view model's flows through show, so stored values, not local state, decide what is drawn.
 */
package com.example.together

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val durationText = TextView(this).apply { textSize = 24f }
        val elapsedText = TextView(this).apply { textSize = 18f }
        val startButton = Button(this).apply { setOnClickListener { pickStart() } }
        // Click, not checked-change, listeners: showing the stored flag must not store it again.
        val monthlySwitch = Switch(this).apply { text = "Monthly anniversary notice" }
        monthlySwitch.setOnClickListener { viewModel.setMonthlyNotifications(monthlySwitch.isChecked) }
        val yearlySwitch = Switch(this).apply { text = "Yearly anniversary notice" }
        yearlySwitch.setOnClickListener { viewModel.setYearlyNotifications(yearlySwitch.isChecked) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            listOf(durationText, elapsedText, startButton, monthlySwitch, yearlySwitch).forEach(::addView)
        })

        // The same button sets or changes the start, and its label follows whether setup is
        // completed.
        show(viewModel.isSetupCompleted) {
            startButton.text = if (it) "Change when it began" else "Set when it began"
        }
        show(viewModel.calendarDuration) {
            // A null duration, meaning no start is stored, sets null text, which a TextView shows
            // as empty.
            durationText.text = it?.run { "$years years, $months months, $days days" }
        }
        show(viewModel.elapsedTime) {
            // The clock part is zero-padded. For example, 3 h 5 min 9 s becomes "…, 03:05:09".
            elapsedText.text = it?.run { "$days days, %02d:%02d:%02d".format(hours, minutes, seconds) }
        }
        show(viewModel.monthlyNotificationsEnabled) { monthlySwitch.isChecked = it }
        show(viewModel.yearlyNotificationsEnabled) { yearlySwitch.isChecked = it }
    }

    /**
     * repeatOnLifecycle cancels the collection when the activity drops below STARTED and launches
     * it again on return. render therefore runs only while the screen can be seen, and it runs
     * again with the flow's current value after each return.
     */
    private fun <T> show(flow: Flow<T>, render: (T) -> Unit) {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { flow.collect(render) }
        }
    }

    /** Asks for the date, then the time, both offered from now. */
    private fun pickStart() {
        // Read once, so both dialogs open at the same moment's date and time.
        val shown = LocalDateTime.now()
        // DatePickerDialog counts months from 0, so 1 is subtracted here and added back in the
        // callback; July is 6 here. The time picker opens only once a date is set, so nothing is
        // saved unless both dialogs are confirmed. The true passed to TimePickerDialog selects the
        // 24-hour view.
        DatePickerDialog(this, { _, year, month, day ->
            TimePickerDialog(this, { _, hour, minute ->
                viewModel.saveRelationshipStart(LocalDate.of(year, month + 1, day), LocalTime.of(hour, minute))
            }, shown.hour, shown.minute, true).show()
        }, shown.year, shown.monthValue - 1, shown.dayOfMonth).show()
    }
}
