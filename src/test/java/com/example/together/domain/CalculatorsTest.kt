/*
 * Plain JVM tests that pin the edge rules of AnniversaryCalculator and
 * RelationshipDurationCalculator, with at parsing ISO date-times. Anniversaries are expected at
 * midnight and strictly after now, a start day missing from a month moves to that month's last
 * day, and a day counts only once the start's time of day is reached. A now earlier than the start
 * gives all zeros, and elapsed seconds split into days, hours, minutes and seconds.
 */
package com.example.together.domain

import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class CalculatorsTest {
    private fun at(text: String) = LocalDateTime.parse(text)

    @Test
    fun monthlyAnniversaryFallsOnTheLastDayOfAShortMonth() {
        // A start on the 31st falls on 28 Feb in 2023 and on 29 Feb in the leap year 2024.
        assertEquals(at("2023-02-28T00:00"), AnniversaryCalculator.getNextMonthlyAnniversary(at("2022-01-31T20:00"), at("2023-02-10T15:00")))
        assertEquals(at("2024-02-29T00:00"), AnniversaryCalculator.getNextMonthlyAnniversary(at("2022-01-31T20:00"), at("2024-02-10T15:00")))
    }

    @Test
    fun yearlyAnniversaryOfTheLeapDayFallsOnTheLastOfFebruary() {
        // A start on 29 Feb falls on 28 Feb in a year that is not a leap year.
        assertEquals(at("2023-02-28T00:00"), AnniversaryCalculator.getNextYearlyAnniversary(at("2020-02-29T09:00"), at("2023-01-10T15:00")))
    }

    @Test
    fun nowAtAnAnniversarysMidnightMovesToTheNextOne() {
        // now exactly at the midnight of an anniversary already counts as past, so the next one is
        // returned.
        assertEquals(at("2023-05-15T00:00"), AnniversaryCalculator.getNextMonthlyAnniversary(at("2020-03-15T09:00"), at("2023-04-15T00:00")))
        assertEquals(at("2024-03-15T00:00"), AnniversaryCalculator.getNextYearlyAnniversary(at("2020-03-15T09:00"), at("2023-03-15T00:00")))
    }

    @Test
    fun aDayCountsOnlyOnceTheStartsTimeOfDayIsReached() {
        val start = at("2023-03-10T18:00")
        assertEquals(CalendarDuration(0, 0, 0), RelationshipDurationCalculator.calculateCalendarDuration(start, at("2023-03-11T09:00")))
        // 09:00 the next day is 15 h after 18:00, so no day is counted yet. 18:00 is a full 24 h,
        // so one day is counted.
        assertEquals(CalendarDuration(0, 0, 1), RelationshipDurationCalculator.calculateCalendarDuration(start, at("2023-03-11T18:00")))
    }

    @Test
    fun nowBeforeStartGivesZeros() {
        val start = at("2023-03-10T18:00")
        assertEquals(CalendarDuration(0, 0, 0), RelationshipDurationCalculator.calculateCalendarDuration(start, at("2022-01-01T00:00")))
        assertEquals(ElapsedTime(0, 0, 0, 0), RelationshipDurationCalculator.calculateElapsedTime(start, at("2023-03-10T17:59")))
    }

    @Test
    fun elapsedTimeSplitsSecondsIntoDaysHoursMinutesAndSeconds() {
        val start = at("2023-03-10T18:00")
        // 90061 s = 86400 + 3600 + 60 + 1, which is 1 day, 1 h, 1 min and 1 s.
        assertEquals(ElapsedTime(1, 1, 1, 1), RelationshipDurationCalculator.calculateElapsedTime(start, start.plusSeconds(90061)))
    }
}
