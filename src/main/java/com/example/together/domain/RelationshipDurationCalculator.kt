/*
 * Measures time since a start moment in two ways: calendar years, months and days through Period,
 * and elapsed days, hours, minutes and seconds through Duration. Both return all zeros when now is
 * before start.
 */
package com.example.together.domain

import java.time.Duration
import java.time.LocalDateTime
import java.time.Period

object RelationshipDurationCalculator {

    fun calculateCalendarDuration(start: LocalDateTime, now: LocalDateTime): CalendarDuration {
        if (now.isBefore(start)) {
            return CalendarDuration(0, 0, 0)
        }
        
        // If now's clock time is earlier than start's, the current day is not yet complete, so it
        // is not counted. For example, start Jan 1 18:00 and now Feb 1 09:00 compare Jan 1 with
        // Jan 31, giving 0 years, 0 months and 30 days.
        val timeToUse = if (now.toLocalTime().isBefore(start.toLocalTime())) {
            now.minusDays(1)
        } else {
            now
        }
        
        val period = Period.between(start.toLocalDate(), timeToUse.toLocalDate())
        return CalendarDuration(
            years = period.years,
            months = period.months,
            days = period.days
        )
    }

    fun calculateElapsedTime(start: LocalDateTime, now: LocalDateTime): ElapsedTime {
        if (now.isBefore(start)) {
            return ElapsedTime(0, 0, 0, 0)
        }
        
        val duration = Duration.between(start, now)
        val totalSeconds = duration.seconds
        
        // Splits whole seconds into days, hours, minutes and seconds, and any fraction of a second
        // is dropped. For example, 90061 seconds gives 1 day, 1 hour, 1 minute and 1 second.
        val days = totalSeconds / 86400
        val remainingAfterDays = totalSeconds % 86400
        
        val hours = remainingAfterDays / 3600
        val remainingAfterHours = remainingAfterDays % 3600
        
        val minutes = remainingAfterHours / 60
        val seconds = remainingAfterHours % 60
        
        return ElapsedTime(days, hours.toInt(), minutes.toInt(), seconds.toInt())
    }
}
