/*
 * Robolectric tests that call AnniversaryReceiver.onReceive directly, with a start of 1 July 2021
 * saved in a freshly cleared store. The first test sends the monthly action and then the yearly
 * one. It checks that each posts its own notification with the expected title and a tap intent
 * that opens MainActivity, and that both alarms are scheduled again afterwards. The second test
 * checks that an intent with no action posts nothing.
 */
package com.example.together.notifications

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.datastore.preferences.core.edit
import com.example.together.MainActivity
import com.example.together.awaitMain
import com.example.together.data.RelationshipPreferencesRepository
import com.example.together.data.dataStore
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnniversaryReceiverTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    @Before
    fun storeStart() = runBlocking {
        // The store is cleared first, so each test sees only the start saved next.
        context.dataStore.edit { it.clear() }
        RelationshipPreferencesRepository(context).saveRelationshipStart(LocalDateTime.of(2021, 7, 1, 10, 30))
    }

    @Test
    fun anniversaryPostsItsNoticeAndArmsBothAlarmsAgain() {
        AnniversaryReceiver().onReceive(context, Intent(AnniversaryScheduler.ACTION_MONTHLY))
        AnniversaryReceiver().onReceive(context, Intent(AnniversaryScheduler.ACTION_YEARLY))

        // Notification ids: 2001 for the monthly notice and 2002 for the yearly one.
        for ((id, title) in mapOf(2001 to "Another month together 🤎", 2002 to "Another year together 🤎")) {
            val notice = notifications.getNotification(id)
            assertEquals(title, notice.extras.getString(Notification.EXTRA_TITLE))
            // The tap intent must name MainActivity as its component.
            assertEquals(MainActivity::class.java.name, shadowOf(notice.contentIntent).savedIntent.component?.className)
        }
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // The alarms may be armed after onReceive returns, so the test runs the looper until both
        // exist.
        awaitMain { alarms.scheduledAlarms.size == 2 }
        assertEquals(
            setOf(AnniversaryScheduler.ACTION_MONTHLY, AnniversaryScheduler.ACTION_YEARLY),
            alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.action }.toSet()
        )
    }

    @Test
    fun intentWithoutActionPostsNothing() {
        AnniversaryReceiver().onReceive(context, Intent())
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
