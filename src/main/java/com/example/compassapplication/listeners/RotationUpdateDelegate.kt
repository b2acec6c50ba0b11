/*
 * Defines a single callback through which implementers receive rotation values as a float array.
 */
package com.example.compassapplication.listeners

interface RotationUpdateDelegate {
    fun onRotationUpdate(rotation: FloatArray)
}
