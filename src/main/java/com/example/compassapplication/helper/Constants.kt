/*
 * A single shared string constant, reached as Constants.FRAG_PRAYERTIME.
 */
package com.example.compassapplication.helper

object Constants{

    const val FRAG_PRAYERTIME = "fragment_prayertime"

}
