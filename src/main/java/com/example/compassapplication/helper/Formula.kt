/*
 * Finds the midpoint of the great-circle path between two points given in degrees. It returns the
 * midpoint as latitude, then longitude, in degrees.
 */
package com.example.compassapplication.helper

object Formula {
    fun midPoint(lat1: Double, lon1: Double, lat2: Double, lon2: Double): DoubleArray {
        var lon1 = lon1
        val dLon = Math.toRadians(lon2 - lon1)

        //convert to radians
        var lat1 = lat1
        var lat2 = lat2
        lat1 = Math.toRadians(lat1)
        lat2 = Math.toRadians(lat2)
        lon1 = Math.toRadians(lon1)
        val Bx = Math.cos(lat2) * Math.cos(dLon)
        val By = Math.cos(lat2) * Math.sin(dLon)
        val lat3 = Math.atan2(
            Math.sin(lat1) + Math.sin(lat2),
            Math.sqrt((Math.cos(lat1) + Bx) * (Math.cos(lat1) + Bx) + By * By)
        )
        // For (0,0) and (0,90), Bx is 0 and By is 1, so the latitude is 0 and the longitude is
        // atan2(1,1), which is 45 degrees.
        val lon3 = lon1 + Math.atan2(By, Math.cos(lat1) + Bx)
        return doubleArrayOf(Math.toDegrees(lat3), Math.toDegrees(lon3))
    }
}
