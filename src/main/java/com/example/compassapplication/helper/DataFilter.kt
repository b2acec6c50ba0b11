/*
 * Smooths several float channels independently, each with a moving average of its last 20 inputs.
 */
package com.example.compassapplication.helper

class DataFilter(private val elements: Int) {
    private val dataList: MutableList<DataHolder> = ArrayList()
    inner class DataHolder {
        private val data: MutableList<Float>
        var lastMA: Float
        fun addInput(input: Float) {
            // Drops the oldest samples so that at most 20 remain. After inputs 2 and 4 the average
            // is 3, and it covers fewer samples until the window fills.
            while (data.size >= 20) {
                data.removeAt(0)
            }
            data.add(input)
            var total = 0f
            for (i in data.indices) {
                total += data[i]
            }
            lastMA = total / data.size
        }

        init {
            data = ArrayList()
            lastMA = 0f
        }
    }

    /**
     * input must hold at least elements values, and each call adds one sample per channel.
     */
    fun filterMA(input: FloatArray): FloatArray {
        val filteredValue = FloatArray(elements)
        for (i in 0 until elements) {
            dataList[i].addInput(input[i])
            filteredValue[i] = dataList[i].lastMA
        }
        return filteredValue
    }

    init {
        for (i in 0 until elements) {
            dataList.add(DataHolder())
        }
    }
}
