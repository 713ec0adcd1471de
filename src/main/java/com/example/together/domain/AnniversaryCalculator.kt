/*
 * Computes the next midnight on which a monthly or yearly anniversary falls after a given moment.
 * Both public methods take the start's day of month (and month, for yearly), place it in the
 * current month or year with resolveAnniversaryDate, and move one period ahead if that midnight is
 * not strictly after now. The start's time of day is dropped. A day that does not exist in the
 * target month is clamped to that month's last day.
 */
package com.example.together.domain

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

object AnniversaryCalculator {

    fun getNextMonthlyAnniversary(start: LocalDateTime, now: LocalDateTime): LocalDateTime {
        val startDate = start.toLocalDate()
        val nowDate = now.toLocalDate()
        
        // Try current month first
        val currentMonthTarget = resolveAnniversaryDate(nowDate.year, nowDate.monthValue, startDate.dayOfMonth)
        var nextDate = LocalDateTime.of(currentMonthTarget, LocalTime.MIDNIGHT)
        
        // If current month target is before now (or is today), go to next month
        if (nextDate.isBefore(now) || nextDate.isEqual(now)) {
            val nextMonth = nowDate.plusMonths(1)
            val nextMonthTarget = resolveAnniversaryDate(nextMonth.year, nextMonth.monthValue, startDate.dayOfMonth)
            nextDate = LocalDateTime.of(nextMonthTarget, LocalTime.MIDNIGHT)
        }
        
        return nextDate
    }

    fun getNextYearlyAnniversary(start: LocalDateTime, now: LocalDateTime): LocalDateTime {
        val startDate = start.toLocalDate()
        val nowDate = now.toLocalDate()
        
        val currentYearTarget = resolveAnniversaryDate(nowDate.year, startDate.monthValue, startDate.dayOfMonth)
        var nextDate = LocalDateTime.of(currentYearTarget, LocalTime.MIDNIGHT)
        
        if (nextDate.isBefore(now) || nextDate.isEqual(now)) {
            // A Feb 29 start resolves to Feb 28 in non-leap years.
            val nextYearTarget = resolveAnniversaryDate(nowDate.year + 1, startDate.monthValue, startDate.dayOfMonth)
            nextDate = LocalDateTime.of(nextYearTarget, LocalTime.MIDNIGHT)
        }
        
        return nextDate
    }

    /**
     * For example, year 2023, month 2 and target day 31 give a month length of 28, so this returns
     * 2023-02-28.
     */
    private fun resolveAnniversaryDate(year: Int, month: Int, targetDayOfMonth: Int): LocalDate {
        val dateInMonth = LocalDate.of(year, month, 1)
        val lengthOfMonth = dateInMonth.lengthOfMonth()
        
        // If the target day (e.g. 31) is beyond the length of this month (e.g. 28 or 30), 
        // use the last day of the month instead.
        val actualDay = if (targetDayOfMonth > lengthOfMonth) {
            lengthOfMonth
        } else {
            targetDayOfMonth
        }
        
        return LocalDate.of(year, month, actualDay)
    }
}
