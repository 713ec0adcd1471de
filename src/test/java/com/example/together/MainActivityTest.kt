/*
 * Robolectric tests that drive MainActivity end to end against the real preferences store and the
 * shadow AlarmManager. clearStore runs before each test, empties the store and drops the cached
 * view-model factory. launch builds and starts the activity and returns its five views in layout
 * order. Store writes, flow emissions and alarm changes arrive asynchronously, so each step polls
 * with awaitMain. The tests check three things: picking a date and time stores the start and arms
 * the next monthly and yearly alarms, a stored start is shown as text, and turning the monthly
 * switch off removes only the monthly alarm.
 */
package com.example.together

import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import com.example.together.data.RelationshipPreferencesRepository
import com.example.together.data.dataStore
import com.example.together.notifications.AnniversaryScheduler
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val repository get() = RelationshipPreferencesRepository(context)
    /**
     * A getter, so each awaitMain poll reads the alarms scheduled at that moment.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @Before
    fun clearStore() {
        // The factory keeps the first test's Application, and would hand it to each later view model.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        // runBlocking waits for the clear to finish, so no start from an earlier test is present
        // when the activity launches.
        runBlocking { context.dataStore.edit { it.clear() } }
    }

    /** Starts the app; gives duration, elapsed time, start button, monthly and yearly switches. */
    private fun launch(): List<TextView> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // The cast holds for every child because Button and Switch are both TextView subclasses.
        return (0 until screen.childCount).map { screen.getChildAt(it) as TextView }
    }

    /**
     * The expected alarm times are local midnight of a day in the system zone.
     */
    private fun millis(day: LocalDate) = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun choosingDateAndTimeStoresTheStartAndArmsTheNextAnniversaries() {
        val startButton = launch()[2]
        startButton.performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            // Months count from 0 in the picker, so 6 is July, matching the 2021-07-01 asserted
            // below.
            updateDate(2021, 6, 1)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // The time picker is opened from the date callback, and awaitMain runs the main looper
        // until it has appeared.
        awaitMain { ShadowDialog.getLatestDialog() is TimePickerDialog }
        (ShadowDialog.getLatestDialog() as TimePickerDialog).run {
            updateTime(10, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Both alarms and the button's new label arrive only after the store write has been
        // observed, so the test waits for all of them.
        awaitMain { alarms.size == 2 && startButton.text == "Change when it began" }

        assertEquals(LocalDateTime.of(2021, 7, 1, 10, 30), runBlocking { repository.relationshipStart.first() })
        val today = LocalDate.now()
        // The next yearly date is the first 1 July strictly after today. On 2024-03-10 it is
        // 2024-07-01, and on 2024-07-01 it is 2025-07-01. The monthly date is the first of the
        // following month, for example 2024-04-01.
        val yearly = LocalDate.of(today.year, 7, 1).let { if (it.isAfter(today)) it else it.plusYears(1) }
        assertEquals(setOf(millis(today.withDayOfMonth(1).plusMonths(1)), millis(yearly)), alarms.map { it.triggerAtTime }.toSet())
    }

    @Test
    fun showsHowLongSinceTheStoredStart() {
        runBlocking { repository.saveRelationshipStart(LocalDateTime.of(2020, 1, 1, 0, 0)) }
        val (duration, elapsed) = launch()
        awaitMain { elapsed.text.isNotEmpty() }
        val today = LocalDate.now()
        // With a start of 1 Jan 2020 at midnight, on 2024-03-10 the expected text is "4 years, 2
        // months, 9 days".
        assertEquals("${today.year - 2020} years, ${today.monthValue - 1} months, ${today.dayOfMonth - 1} days", duration.text)
        // Only the day count is checked, since the clock part keeps moving while the test runs.
        assertTrue(elapsed.text.startsWith("${ChronoUnit.DAYS.between(LocalDate.of(2020, 1, 1), today)} days, "))
    }

    @Test
    fun switchingMonthlyOffCancelsOnlyTheMonthlyAlarm() {
        runBlocking { repository.saveRelationshipStart(LocalDateTime.of(2021, 7, 1, 10, 30)) }
        // Both alarms are armed before launch, so the test starts from two scheduled alarms.
        AnniversaryScheduler(context).scheduleAll()
        val monthly = launch()[3] as Switch
        // The switch must first show the stored flag as on, so that the click turns it off.
        awaitMain { alarms.size == 2 && monthly.isChecked }

        monthly.performClick()
        awaitMain { alarms.size == 1 }
        // The one alarm left is identified by the action carried in its PendingIntent.
        assertEquals(AnniversaryScheduler.ACTION_YEARLY, shadowOf(alarms.single().operation).savedIntent.action)
    }
}
