package com.example.compassapplication.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.example.compassapplication.R
import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar
import java.util.Calendar
import java.util.Locale

/**
 * Month grid of an Umm al-Qura month: six weeks of 42 cells, starting with the last days of the
 * previous month and ending with the first days of the next. Each cell is a Hijri "yyyy-MM-dd"
 * date (month 1-based) in dayString. The month given is moved to its first day, and the grid
 * follows it on each refreshDays().
 */
class CalendarAdapter(private val context: Context, private val month: UmmalquraCalendar) : BaseAdapter() {

    private var items: List<String> = ArrayList()
    private var leadingDays = 0
    private var monthLength = 0
    private val today = format(UmmalquraCalendar())
    private var selectedDate: String? = null
    private var selectedView: View? = null

    init {
        month.set(Calendar.DAY_OF_MONTH, 1)
        refreshDays()
    }

    /** Rebuilds dayString for the month as it now stands. */
    fun refreshDays() {
        // New calendars rather than clones: a clone shares its Hijri fields with the original.
        val cell = UmmalquraCalendar(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1)
        monthLength = cell.lengthOfMonth()
        leadingDays = (cell.get(Calendar.DAY_OF_WEEK) - cell.firstDayOfWeek + 7) % 7
        cell.add(Calendar.DATE, -leadingDays)
        val days = ArrayList<String>(GRID_SIZE)
        repeat(GRID_SIZE) {
            days.add(format(cell))
            cell.add(Calendar.DATE, 1)
        }
        dayString = days
    }

    /** Dates that get an event marker. */
    fun setItems(items: List<String>) {
        this.items = items
    }

    /** Marks the tapped cell as selected and unmarks the one selected before. */
    fun setSelected(view: View) {
        val previous = selectedView
        if (previous != null && previous !== view) {
            previous.setBackgroundColor(background(previous.tag as String?))
        }
        selectedDate = view.tag as String?
        selectedView = view
        view.setBackgroundColor(background(selectedDate))
    }

    override fun getCount(): Int = dayString!!.size

    override fun getItem(position: Int): Any = dayString!![position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.calendar_item, parent, false)
        val date = dayString!![position]
        view.tag = date
        if (date == selectedDate) selectedView = view

        val dayText = view.findViewById<TextView>(R.id.calendar_day_text)
        dayText.text = date.substring(date.lastIndexOf('-') + 1).trimStart('0')
        val inMonth = position >= leadingDays && position < leadingDays + monthLength
        dayText.setTextColor(ContextCompat.getColor(context,
            if (inMonth) R.color.calendar_day_text else R.color.calendar_other_month_text))

        view.setBackgroundColor(background(date))
        view.findViewById<View>(R.id.calendar_event_marker).visibility =
            if (items.contains(date)) View.VISIBLE else View.INVISIBLE
        return view
    }

    private fun background(date: String?): Int = ContextCompat.getColor(context, when (date) {
        selectedDate -> R.color.calendar_selected_background
        today -> R.color.calendar_today_background
        else -> R.color.calendar_cell_background
    })

    companion object {
        private const val GRID_SIZE = 42

        /** The grid's dates, "yyyy-MM-dd" with a 1-based Hijri month. */
        var dayString: ArrayList<String>? = null

        private fun format(cal: UmmalquraCalendar): String = String.format(Locale.US, "%04d-%02d-%02d",
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
    }
}
