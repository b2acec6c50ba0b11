package com.example.compassapplication

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.widget.AdapterView.OnItemClickListener
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.compassapplication.adapter.CalendarAdapter
import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar
import java.util.Locale

class HijriCalenderActivity : AppCompatActivity() {
    var desc: ArrayList<String>? = null
    var date: ArrayList<String>? = null
    var items: ArrayList<String>? = null
    var rLayout: LinearLayout? = null
    var month: UmmalquraCalendar? = null
    var itemmonth: UmmalquraCalendar? = null // calendar instances.

    var adapter: CalendarAdapter? = null // adapter instance
    var handler: Handler? = null // for grabbing some event values for showing the dot marker.


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hijri_calender)

        val mBack = findViewById<ImageView>(R.id.calenderBack)
        mBack.setOnClickListener { onBackPressed() }

        rLayout =
            findViewById(R.id.text) // layout which contain the textview (for dynamically generating textviews for events)

        // instantiate our calendar class.
        month = UmmalquraCalendar()
        // A separate calendar, not a clone (a clone shares its Hijri fields with the original), so
        // advancing itemmonth in calendarUpdater never moves the displayed month.
        itemmonth = UmmalquraCalendar()

        // instantiate our adapter
        adapter = CalendarAdapter(this@HijriCalenderActivity, month!!)

        // get the grid ui element and apply adapter into it.
        val gridView = findViewById<GridView>(R.id.gridview)
        gridView.adapter = adapter

        // post the event items to the adapter.
        handler = Handler()
        // Posted rather than called, so the event items are added after onCreate returns, on the
        // main thread that owns the adapter.
        handler!!.post(calendarUpdater)

        // update the title TextView
        val title = findViewById<TextView>(R.id.title)
        title.setText(month!!.getDisplayName(UmmalquraCalendar.MONTH, UmmalquraCalendar.LONG, Locale.ENGLISH) + " " + month!!.get(UmmalquraCalendar.YEAR))
        val previous = findViewById<RelativeLayout>(R.id.previous)
        previous.setOnClickListener {
            setPreviousMonth()
            refreshCalendar()
        }
        val next = findViewById<RelativeLayout>(R.id.next)
        next.setOnClickListener {
            setNextMonth()
            refreshCalendar()
        }

            gridView.onItemClickListener = OnItemClickListener { parent, view, position, id ->
                if (rLayout!!.childCount > 0)
                    rLayout!!.removeAllViews()
            desc = ArrayList()
            date = ArrayList()

            // handling onclick on item cell on the calendar grid view.
                (parent.adapter as CalendarAdapter).setSelected(view)
                // The cell string is dash-separated with the day last. For example, "2012-12-02"
                // gives the parts "2012", "12" and "02".
                val selectedGridDate: String = CalendarAdapter.dayString!![position]
                val separatedTime = selectedGridDate.split("-").toTypedArray()
                val gridvalueString = separatedTime[2]
                // Leading zeros are stripped before parsing, so "02" becomes 2.
                var gridvalue = gridvalueString.replaceFirst("^0*".toRegex(), "")
                        .toInt() // taking last part of date. ie; 2 from 2012-12-02.

                // navigate to next or previous month on clicking offdays.
                if ((gridvalue > 10) && (position < 8)) {

                    setPreviousMonth()
                    refreshCalendar()
                } else if ((gridvalue < 14) && (position > 28)) {

                    setNextMonth()
                    refreshCalendar()
                }

                (parent.adapter as CalendarAdapter).setSelected(view)

            // Every event whose start date matches the tapped cell is collected, so several events
            // on one day give one row each.
            for (i in Utility.startDates.indices) {
                if (Utility.startDates[i] == selectedGridDate) {

                    desc!!.add(Utility.nameOfEvent[i])
                }
            }
            if(desc!!.size > 0) {
                for (count in 0 until desc!!.size) {
                    val rowTextView = TextView(this)

                    // set text color
                    rowTextView.text = "Event:" + desc?.get(count)
                    rowTextView.setTextColor(Color.BLACK)

                    // add the textview to the linearlayout
                    rLayout!!.addView(rowTextView)
                }

            }
         // Cleared after use. The next click allocates a fresh list.
         desc = null
        }
    }


    private fun setNextMonth() {
        // From the last month of the year, this wraps to the first month of the following year, on
        // day 1.
        if (month!!.get(UmmalquraCalendar.MONTH) == month!!
                .getActualMaximum(UmmalquraCalendar.MONTH)
        ) {

            month!![month!!.get(UmmalquraCalendar.YEAR) + 1, month!!
                .getActualMinimum(UmmalquraCalendar.MONTH)] = 1
        } else {

            // Within a year, only the MONTH field is stepped.
            month!![UmmalquraCalendar.MONTH] = month!!
                .get(UmmalquraCalendar.MONTH) + 1
        }
    }

    private fun setPreviousMonth() {
        if (month!!.get(UmmalquraCalendar.MONTH) == month!!
                .getActualMinimum(UmmalquraCalendar.MONTH)
        ) {

            // From the first month of the year, this wraps to the last month of the previous year,
            // on day 1.
            month!![month!!.get(UmmalquraCalendar.YEAR) - 1, month!!
                .getActualMaximum(UmmalquraCalendar.MONTH)] = 1
        } else {

            month!![UmmalquraCalendar.MONTH] = month!!
                .get(UmmalquraCalendar.MONTH) - 1
        }
    }

    private fun refreshCalendar() {
        val title = findViewById<TextView>(R.id.title)

        // The days must be recalculated before notifyDataSetChanged, or the grid redraws the old
        // month.
        adapter!!.refreshDays()
        adapter!!.notifyDataSetChanged()
        handler!!.post(calendarUpdater) // update the event items

        // update the title TextView
        title.setText(month!!.getDisplayName(UmmalquraCalendar.MONTH, UmmalquraCalendar.LONG, Locale.ENGLISH) + " " + month!!.get(UmmalquraCalendar.YEAR))
    }




    private val calendarUpdater = Runnable {
        // update the item.
        items = ArrayList()
        for (i in Utility.startDates.indices) {
            // itemmonth moves forward one day for each event start date.
            itemmonth!!.add(UmmalquraCalendar.DATE, 1)
            items!!.add(Utility.startDates[i])
        }

        items?.let { adapter!!.setItems(it) }

        adapter!!.notifyDataSetChanged()
    }
}
