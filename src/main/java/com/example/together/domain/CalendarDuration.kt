/*
 * Holds a span split into whole calendar years, months and days.
 */
package com.example.together.domain

data class CalendarDuration(val years: Int, val months: Int, val days: Int)
