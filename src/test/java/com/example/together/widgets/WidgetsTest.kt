/*
 * Robolectric tests that place each widget through the shadow AppWidgetManager and a real update
 * broadcast, then read the views Glance pushes to the host. storeStart saves the start and resets
 * the startup and WorkManager singletons before running the startup provider again. place binds a
 * widget id to a receiver, sends the update broadcast and waits for views that contain text. texts
 * flattens a view tree into its text views for the assertions. One test checks the duration
 * widget's three lines. The other checks the elapsed-time widget's day count, and that its
 * chronometer is running from about local midnight.
 */
package com.example.together.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.TextView
import androidx.datastore.preferences.core.edit
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.example.together.R
import com.example.together.awaitMain
import com.example.together.data.RelationshipPreferencesRepository
import com.example.together.data.dataStore
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import kotlin.math.abs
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
import org.robolectric.util.ReflectionHelpers

/** Places each widget as a launcher does, with a start stored on 1 Jan 2020 at midnight. */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(context))

    @Before
    fun storeStart() {
        runBlocking {
            context.dataStore.edit { it.clear() }
            RelationshipPreferencesRepository(context).saveRelationshipStart(LocalDateTime.of(2020, 1, 1, 0, 0))
        }
        // Each test has an Application of its own, while androidx.startup and WorkManager keep the
        // first one's in static fields: let them start afresh, as the host does, from the provider.
        ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.example.together.androidx-startup")
        // Each pushed RemoteViews is applied into a fresh view instead of being reapplied onto the
        // previous one, whose layout differs.
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
    }

    /**
     * Depth-first and in child order. Chronometer counts as a TextView, so it is included.
     */
    private fun texts(view: View?): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Binds the widget, sends its receiver APPWIDGET_UPDATE and gives the views once Glance has pushed them. */
    private fun place(receiver: Class<*>, id: Int): View {
        val component = ComponentName(context, receiver)
        // widget_loading stands in the host until Glance pushes its own views.
        widgets.addBoundWidget(id, AppWidgetProviderInfo().apply { provider = component; initialLayout = R.layout.widget_loading })
        // The broadcast names the receiver explicitly and carries the widget id as the update
        // intent does.
        context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                .setData(Uri.parse("appwidget://$id"))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
        )
        // The wait ends once the pushed views contain at least one text view.
        awaitMain { texts(widgets.getViewFor(id)).isNotEmpty() }
        return widgets.getViewFor(id)
    }

    @Test
    fun durationWidgetShowsYearsMonthsAndDays() {
        val today = LocalDate.now()
        val shown = texts(place(DurationWidgetReceiver::class.java, 1)).map { it.text.toString() }
        // With a start of 1 Jan 2020 at midnight, on 2024-03-10 the single text is "4 years\n2
        // months\n9 days".
        assertEquals(listOf("${today.year - 2020} years\n${today.monthValue - 1} months\n${today.dayOfMonth - 1} days"), shown)
    }

    @Test
    fun elapsedTimeWidgetShowsDaysAndRunsTheRestOnTheChronometer() {
        val view = place(ElapsedTimeWidgetReceiver::class.java, 2)
        val days = ChronoUnit.DAYS.between(LocalDate.of(2020, 1, 1), LocalDate.now())
        assertEquals("$days days", view.requireViewById<TextView>(R.id.tv_days).text.toString())
        val chronometer = view.requireViewById<Chronometer>(R.id.chronometer)
        // The start is at midnight, so the chronometer's running part should equal the time since
        // local midnight. elapsedRealtime minus base gives that time back, within 10 s for the
        // time between drawing the widget and checking it.
        val sinceMidnight = LocalTime.now().toSecondOfDay() * 1000L
        assertTrue(abs(SystemClock.elapsedRealtime() - chronometer.base - sinceMidnight) < 10_000)
        // mStarted is the Chronometer's private flag that the started argument of setChronometer
        // turns on.
        assertTrue(ReflectionHelpers.getField<Boolean>(chronometer, "mStarted"))
    }
}
