package com.example.together.domain

/**
 * Whole days since the start, then the hours, minutes and seconds left over. All four are zero
 * when now precedes start.
 */
data class ElapsedTime(val days: Long, val hours: Int, val minutes: Int, val seconds: Int)
