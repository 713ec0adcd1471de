/*
 * Glance app widget that draws the years, months and days since the stored start as three lines of
 * text, or a prompt when no start is stored. provideForStart is shared with the elapsed-time
 * widget. It suspends for the first stored value before composing and then keeps collecting, so a
 * start saved later still reaches a live session. WidgetText is the shared centred white text on
 * the widget background, and the receiver ties the widget to the app-widget broadcasts.
 */
package com.example.together.widgets

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.example.together.R
import com.example.together.data.RelationshipPreferencesRepository
import com.example.together.domain.RelationshipDurationCalculator
import java.time.LocalDateTime
import kotlinx.coroutines.flow.first

internal const val NO_START_TEXT = "Open Together to set when it began"

/** Shows the years, months and days since the stored start. */
class DurationWidget : GlanceAppWidget() {
    /**
     * now is read each time the content is composed, so the shown days move on only when the
     * widget is composed again, not on their own.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) = provideForStart(context) { start ->
        WidgetText(start?.let {
            val duration = RelationshipDurationCalculator.calculateCalendarDuration(it, LocalDateTime.now())
            "${duration.years} years\n${duration.months} months\n${duration.days} days"
        } ?: NO_START_TEXT)
    }
}

/**
 * Shows [content] for the stored start. The start is collected, so that one saved while the
 * session lives reaches it through updateAll.
 */
internal suspend fun GlanceAppWidget.provideForStart(context: Context, content: @Composable (LocalDateTime?) -> Unit) {
    val starts = RelationshipPreferencesRepository(context).relationshipStart
    // Waiting for the first value lets the first composition show the stored start, instead of
    // starting from null and briefly drawing the prompt.
    val stored = starts.first()
    // collectAsState starts from stored and recomposes content for each later emission.
    provideContent { content(starts.collectAsState(stored).value) }
}

@Composable
internal fun WidgetText(text: String) {
    // fillMaxSize lets the background shape cover the whole widget area, with the text centred in
    // it.
    Box(
        GlanceModifier.fillMaxSize().background(ImageProvider(R.drawable.widget_bg_shape)),
        contentAlignment = Alignment.Center
    ) {
        Text(text, style = TextStyle(color = ColorProvider(R.color.white)))
    }
}

class DurationWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = DurationWidget()
}
