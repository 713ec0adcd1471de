/*
 * Arms or clears the two anniversary alarms based on stored preferences. scheduleAll reads the
 * start moment and the two toggles on an IO coroutine, computes the next dates with
 * AnniversaryCalculator, and then either sets or cancels each alarm. Each alarm is a broadcast
 * PendingIntent to AnniversaryReceiver, told apart by its action and request code (1001 for
 * monthly, 1002 for yearly). schedule and cancel build matching intents so a cancel reaches the
 * alarm that schedule armed. The receiver calls scheduleAll again after each alarm, which chains
 * the next occurrence.
 */
package com.example.together.notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import com.example.together.data.RelationshipPreferencesRepository
import com.example.together.domain.AnniversaryCalculator

import java.time.LocalDateTime
import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

class AnniversaryScheduler(private val context: Context) {

    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val repository = RelationshipPreferencesRepository(context)

    fun scheduleAll() {
        // scheduleAll returns before any alarm is set, because the work runs in its own coroutine
        // scope.
        CoroutineScope(Dispatchers.IO).launch {
            // If no start is stored, nothing is scheduled or cancelled.
            val start = repository.relationshipStart.first() ?: return@launch
            val monthlyEnabled = repository.monthlyNotificationsEnabled.first()
            val yearlyEnabled = repository.yearlyNotificationsEnabled.first()
            
            // This is local wall-clock time, which schedule converts using the system default
            // zone.
            val now = LocalDateTime.now()

            if (monthlyEnabled) {
                val next = AnniversaryCalculator.getNextMonthlyAnniversary(start, now)
                schedule(ACTION_MONTHLY, next, 1001)
            } else {
                cancel(ACTION_MONTHLY, 1001)
            }

            if (yearlyEnabled) {
                val next = AnniversaryCalculator.getNextYearlyAnniversary(start, now)
                schedule(ACTION_YEARLY, next, 1002)
            } else {
                cancel(ACTION_YEARLY, 1002)
            }
        }
    }

    private fun schedule(action: String, time: LocalDateTime, requestCode: Int) {
        val intent = Intent(context, AnniversaryReceiver::class.java).apply {
            this.action = action
        }
        // Reusing the same request code and action returns the same PendingIntent, so setting an
        // alarm replaces the earlier one instead of adding another.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The computed midnight is turned into epoch milliseconds using the device's current time
        // zone.
        val timeInMillis = time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        
        try {
            // From Android 12, exact alarms need permission. Without it, the inexact set is used,
            // which may deliver the alarm later than the requested time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent)
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent)
                }
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent)
            }
        } catch (e: SecurityException) {
            // If the system still refuses the exact alarm, the error is logged and the inexact
            // alarm is used instead.
            Log.e("AnniversaryScheduler", "Permission denied for scheduling exact alarms", e)
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent)
        }
    }

    private fun cancel(action: String, requestCode: Int) {
        val intent = Intent(context, AnniversaryReceiver::class.java).apply {
            this.action = action
        }
        // The request code, action and target match those in schedule, so this PendingIntent
        // identifies the same alarm.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.cancel(pendingIntent)
    }

    companion object {
        /**
         * AnniversaryReceiver compares against ACTION_YEARLY to choose the notification text and
         * id.
         */
        const val ACTION_MONTHLY = "com.example.together.ACTION_MONTHLY_ANNIVERSARY"
        const val ACTION_YEARLY = "com.example.together.ACTION_YEARLY_ANNIVERSARY"
    }
}
