/*
 * Drives the Hijri calendar screen under Robolectric and checks it against dates computed directly
 * with UmmalquraCalendar. start() must run first, since it launches the activity and sets act,
 * which every view helper reads. Each navigation click is followed by a main-looper idle, so the
 * title, the grid and the adapter's static day list all show the new month before any assertion.
 * Grid cells are located by their yyyy-MM-dd string in that list. Expected grids are rebuilt from
 * the library as 42 days starting on a Sunday.
 */
package com.example.compassapplication

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.example.compassapplication.adapter.CalendarAdapter
import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar.DATE
import java.util.Calendar.DAY_OF_MONTH
import java.util.Calendar.DAY_OF_WEEK
import java.util.Calendar.MONTH
import java.util.Calendar.YEAR
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HijriCalendarTest {
    /**
     * Set only by start(); any view helper used before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var act: HijriCalenderActivity
    private val now = UmmalquraCalendar()
    private val year = now[YEAR]
    private val grid get() = act.findViewById<GridView>(R.id.gridview)
    /**
     * Read again on each access, so after every press it holds the dates of the month now shown.
     */
    private val days get() = CalendarAdapter.dayString!!

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start() {
        val ctx = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.packageName)
        // first throws if the activity is not a launcher entry of the manifest, so the test fails
        // instead of starting the activity some other way.
        val entry = ctx.packageManager.queryIntentActivities(launcher, 0)
            .first { it.activityInfo.name == HijriCalenderActivity::class.java.name }.activityInfo
        act = Robolectric.buildActivity(HijriCalenderActivity::class.java,
            Intent(launcher).setClassName(ctx, entry.name)).setup().get()
        idle()
    }

    private fun press(id: Int, times: Int = 1) = repeat(times) { act.findViewById<View>(id).performClick(); idle() }
    private fun goTo(y: Int, m: Int) {
        // Months from today's month to the target. Example: today in month 3, goTo(year + 1, 0)
        // gives 12 + 0 − 3 = 9 next clicks, goTo(year, 1) gives −2, which means two previous
        // clicks, and 0 means no click.
        val d = (y - year) * 12 + m - now[MONTH]
        if (d > 0) press(R.id.next, d) else press(R.id.previous, -d)
    }

    /** The grid's laid-out cell, or the adapter's view for a cell below the visible rows. */
    private fun cell(pos: Int): View =
        grid.getChildAt(pos - grid.firstVisiblePosition) ?: grid.adapter.getView(pos, null, grid)
    private fun tap(date: String) = tapAt(days.indexOf(date))
    private fun tapAt(pos: Int) { grid.performItemClick(cell(pos), pos, pos.toLong()); idle() }

    private fun title() = act.findViewById<TextView>(R.id.title).text.toString()
    /**
     * m is 0-based like Calendar.MONTH, so titleOf(y, 8) is "Ramadhan y".
     */
    private fun titleOf(y: Int, m: Int) = listOf("Muharram", "Safar", "Rabi' al-Awwal", "Rabi' al-Thani",
        "Jumada al-Ula", "Jumada al-Akhirah", "Rajab", "Sha'ban", "Ramadhan", "Shawwal", "Thul-Qi'dah",
        "Thul-Hijjah")[m] + " " + y
    private fun rows() = act.findViewById<LinearLayout>(R.id.text).let { l ->
        List(l.childCount) { (l.getChildAt(it) as TextView).text.toString() }
    }
    /**
     * MONTH is 0-based, hence the +1, and Locale.US keeps ASCII digits: day 1 of month index 8
     * prints as "yyyy-09-01".
     */
    private fun ymd(c: UmmalquraCalendar) = "%04d-%02d-%02d".format(Locale.US, c[YEAR], c[MONTH] + 1, c[DAY_OF_MONTH])
    private fun color(id: Int) = ContextCompat.getColor(act, id)
    private fun bg(v: View) = (v.background as ColorDrawable).color

    /** The 42 dates a Sunday-first grid of month m shows, from the library's own days. */
    private fun expectedGrid(y: Int, m: Int): List<String> {
        val c = UmmalquraCalendar(y, m, 1)
        // DAY_OF_WEEK is 1 for Sunday, so a month starting on a Wednesday (4) steps back 3 days
        // and one starting on a Sunday steps back none.
        c.add(DATE, -(c[DAY_OF_WEEK] - 1))
        return List(42) { ymd(c).also { c.add(DATE, 1) } }
    }

    @Test
    fun showsMonthSelectsDayAndListsItsEvents() {
        start()
        assertEquals(titleOf(year, now[MONTH]), title())
        assertEquals(expectedGrid(year, now[MONTH]), days)
        assertEquals(color(R.color.calendar_today_background), bg(cell(days.indexOf(ymd(now)))))
        // Cell 41 cannot be in the shown month: at most 6 leading days plus a 29- or 30-day month
        // ends by index 35.
        val other = cell(41).findViewById<TextView>(R.id.calendar_day_text)
        assertEquals(color(R.color.calendar_other_month_text), other.currentTextColor)

        goTo(year, 8)
        assertEquals(titleOf(year, 8), title())
        val ramadan = "%04d-09-01".format(Locale.US, year)
        assertEquals(View.VISIBLE, cell(days.indexOf(ramadan)).findViewById<View>(R.id.calendar_event_marker).visibility)
        tap(ramadan)
        assertEquals(listOf("Event:First day of Ramadan"), rows())
        assertEquals(color(R.color.calendar_selected_background), bg(cell(days.indexOf(ramadan))))
    }

    @Test
    fun gridLeadsAndTrailsWithNeighbourMonthsAndTappingThemMoves() {
        start()
        var y = year
        var m = now[MONTH]
        repeat(13) {
            assertEquals(expectedGrid(y, m), days)
            if (m == 11) { y++; m = 0 } else m++
            press(R.id.next)
        }
        // Moves on until the grid opens with a day of the previous month, because a month starting
        // on a Sunday has no leading cell to tap.
        while (days[0].endsWith("-01")) { press(R.id.next); if (m == 11) { y++; m = 0 } else m++ }
        val pm = if (m == 0) 11 else m - 1
        val py = if (m == 0) y - 1 else y
        tapAt(0)
        assertEquals(titleOf(py, pm), title())
        // The tapped date stays selected in the previous month's grid.
        assertEquals(color(R.color.calendar_selected_background), bg(cell(days.indexOf(expectedGrid(y, m)[0]))))
        // The last cell is a day of the following month, which here is (y, m) again.
        tapAt(41)
        assertEquals(titleOf(y, m), title())
    }

    @Test
    fun nextAndPreviousWrapTheYear() {
        start()
        goTo(year, 11)
        press(R.id.next)
        assertEquals(titleOf(year + 1, 0), title())
        assertEquals(expectedGrid(year + 1, 0), days)
        press(R.id.previous)
        assertEquals(titleOf(year, 11), title())
        press(R.id.previous)
        assertEquals(titleOf(year, 10), title())
    }

    @Test
    fun eventsMatchTheTappedDateOnlyAndCoverNextYear() {
        start()
        goTo(year + 1, 0)
        tap("%04d-01-01".format(Locale.US, year + 1))
        assertEquals(listOf("Event:Islamic New Year"), rows())
        // Each tap replaces the list, and a date without its own event shows none.
        tap("%04d-01-02".format(Locale.US, year + 1))
        assertEquals(emptyList<String>(), rows())
    }
}
