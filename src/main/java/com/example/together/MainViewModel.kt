/*
 * Exposes the stored relationship settings to the UI as StateFlows and runs a once-per-second
 * ticker that recomputes the calendar duration and the elapsed time from the start date. The
 * collector in init restarts the ticker each time the stored start changes. Until a non-null start
 * arrives, both duration flows stay null. Each setter writes through the repository in a coroutine
 * and then calls scheduleAll; saving a start also refreshes both widgets.
 */
package com.example.together

import android.app.Application
import androidx.glance.appwidget.updateAll
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.together.data.RelationshipPreferencesRepository
import com.example.together.domain.CalendarDuration
import com.example.together.domain.ElapsedTime
import com.example.together.domain.RelationshipDurationCalculator
import com.example.together.notifications.AnniversaryScheduler
import com.example.together.widgets.DurationWidget
import com.example.together.widgets.ElapsedTimeWidget
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = RelationshipPreferencesRepository(application)
    private val scheduler = AnniversaryScheduler(application)

    /**
     * Lazily starts collecting at the first subscriber and keeps collecting until viewModelScope
     * ends, so the UI sees false before the stored value is read.
     */
    val isSetupCompleted = repository.isSetupCompleted
        .stateIn(viewModelScope, SharingStarted.Lazily, false)

    val relationshipStart = repository.relationshipStart
        .stateIn(viewModelScope, SharingStarted.Lazily, null)

    /**
     * The initial true is shown only until the repository emits the stored flag.
     */
    val monthlyNotificationsEnabled = repository.monthlyNotificationsEnabled
        .stateIn(viewModelScope, SharingStarted.Lazily, true)

    val yearlyNotificationsEnabled = repository.yearlyNotificationsEnabled
        .stateIn(viewModelScope, SharingStarted.Lazily, true)

    private val _calendarDuration = MutableStateFlow<CalendarDuration?>(null)
    val calendarDuration: StateFlow<CalendarDuration?> = _calendarDuration

    private val _elapsedTime = MutableStateFlow<ElapsedTime?>(null)
    val elapsedTime: StateFlow<ElapsedTime?> = _elapsedTime

    // Running ticker for the current start date; replaced when the start date changes
    private var timerJob: Job? = null

    init {
        viewModelScope.launch {
            // A null start is skipped, so no ticker runs and the duration flows keep their last
            // values.
            repository.relationshipStart.collect { start ->
                if (start != null) {
                    startTimer(start)
                }
            }
        }
    }

    private fun startTimer(start: LocalDateTime) {
        // The old loop is cancelled first so two loops with different starts never write to the
        // flows in turn.
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            while (true) {
                // Both values are computed from one shared now so they describe the same instant.
                val now = LocalDateTime.now()
                _calendarDuration.value = RelationshipDurationCalculator.calculateCalendarDuration(start, now)
                _elapsedTime.value = RelationshipDurationCalculator.calculateElapsedTime(start, now)
                // delay is the cancellation point that ends this loop when the job or
                // viewModelScope is cancelled.
                delay(1000)
            }
        }
    }

    fun saveRelationshipStart(date: LocalDate, time: LocalTime) {
        viewModelScope.launch {
            val dateTime = LocalDateTime.of(date, time)
            repository.saveRelationshipStart(dateTime)
            // This runs only after the save has finished, in the same coroutine.
            scheduler.scheduleAll()
            
            // Forza l'aggiornamento dei widget
            val context = getApplication<Application>()
            // A widget update failure is caught and printed, so the start that was already saved
            // and scheduled is kept.
            try {
                DurationWidget().updateAll(context)
                ElapsedTimeWidget().updateAll(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun setMonthlyNotifications(enabled: Boolean) {
        viewModelScope.launch {
            // The flag is written before scheduleAll is called.
            repository.setMonthlyNotificationsEnabled(enabled)
            scheduler.scheduleAll()
        }
    }

    fun setYearlyNotifications(enabled: Boolean) {
        viewModelScope.launch {
            repository.setYearlyNotificationsEnabled(enabled)
            scheduler.scheduleAll()
        }
    }
}
