/*
 * Holds three DecimalFormat instances with fixed digit counts: two fraction digits for distances
 * and angles, and seven for geographic coordinates. For example, 12.3 formats as 12.30 with
 * distanceFormat.
 */
package com.example.compassapplication.helper

import java.text.DecimalFormat

class Formatter {
    var distanceFormat: DecimalFormat
    var angleFormat: DecimalFormat
    var geoFormat: DecimalFormat

    init {
        distanceFormat = DecimalFormat()
        angleFormat = DecimalFormat()
        geoFormat = DecimalFormat()
        distanceFormat!!.minimumFractionDigits = 2
        distanceFormat!!.maximumFractionDigits = 2
        angleFormat!!.minimumFractionDigits = 2
        angleFormat!!.maximumFractionDigits = 2
        geoFormat!!.minimumFractionDigits = 7
        geoFormat!!.maximumFractionDigits = 7
    }
}
