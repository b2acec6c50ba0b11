package com.example.compassapplication

import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar
import java.util.Calendar
import java.util.Locale

/**
 * The yearly Islamic occasions of the current Umm al-Qura year and the next, as parallel lists:
 * startDates[i] is the Hijri "yyyy-MM-dd" date (month 1-based) of nameOfEvent[i].
 */
object Utility {

    /** Month (1-based), day and name of each occasion. */
    private val occasions = listOf(
        Triple(1, 1, "Islamic New Year"),
        Triple(1, 10, "Ashura"),
        Triple(3, 12, "Mawlid an-Nabi"),
        Triple(7, 27, "Isra and Mi'raj"),
        Triple(8, 15, "Mid-Sha'ban"),
        Triple(9, 1, "First day of Ramadan"),
        Triple(9, 27, "Laylat al-Qadr"),
        Triple(10, 1, "Eid al-Fitr"),
        Triple(12, 9, "Day of Arafah"),
        Triple(12, 10, "Eid al-Adha")
    )

    val startDates = ArrayList<String>()
    val nameOfEvent = ArrayList<String>()

    init {
        val year = UmmalquraCalendar().get(Calendar.YEAR)
        for (y in year..year + 1) {
            for ((month, day, name) in occasions) {
                startDates.add(String.format(Locale.US, "%04d-%02d-%02d", y, month, day))
                nameOfEvent.add(name)
            }
        }
    }
}
