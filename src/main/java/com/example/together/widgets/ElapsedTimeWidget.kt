/*
 * Glance widget that shows the whole days since the stored start as text and hands the hours,
 * minutes and seconds to a platform Chronometer, so the seconds advance on the launcher without
 * the app redrawing. It gets the start through the shared provideForStart and falls back to the
 * shared prompt text when none is stored.
 */
package com.example.together.widgets

import android.content.Context
import android.os.SystemClock
import android.widget.RemoteViews
import androidx.glance.GlanceId
import androidx.glance.appwidget.AndroidRemoteViews
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import com.example.together.R
import com.example.together.domain.RelationshipDurationCalculator
import java.time.LocalDateTime

/** Shows the whole days since the stored start, and a chronometer running through the rest. */
class ElapsedTimeWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) = provideForStart(context) { start ->
        val elapsed = start?.let { RelationshipDurationCalculator.calculateElapsedTime(it, LocalDateTime.now()) }
        if (elapsed == null) {
            WidgetText(NO_START_TEXT)
        } else {
            // The time past the last whole day, in milliseconds. For example, 1 h 1 min 1 s gives
            // (60 + 1) × 60 + 1 = 3661 s, which is 3,661,000 ms.
            val restMillis = ((elapsed.hours * 60L + elapsed.minutes) * 60 + elapsed.seconds) * 1000
            AndroidRemoteViews(RemoteViews(context.packageName, R.layout.widget_elapsed_time).apply {
                setTextViewText(R.id.tv_days, "${elapsed.days} days")
                // The chronometer counts from its base on the elapsedRealtime clock. A base of now
                // minus restMillis makes it start at the leftover time and count up. null keeps
                // the default format, and true starts it running.
                setChronometer(R.id.chronometer, SystemClock.elapsedRealtime() - restMillis, null, true)
            })
        }
    }
}

class ElapsedTimeWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = ElapsedTimeWidget()
}
