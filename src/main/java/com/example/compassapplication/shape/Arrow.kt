package com.example.compassapplication.shape

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.opengles.GL10

/**
 * A flat arrow in the x-y plane pointing along +y: a head triangle over a shaft made of two
 * triangles.
 */
class Arrow {

    private val vertices = floatArrayOf(
        // head
        0.0f, 0.8f, 0.0f,
        -0.3f, 0.3f, 0.0f,
        0.3f, 0.3f, 0.0f,
        // shaft
        -0.1f, 0.3f, 0.0f,
        -0.1f, -0.6f, 0.0f,
        0.1f, 0.3f, 0.0f,
        0.1f, 0.3f, 0.0f,
        -0.1f, -0.6f, 0.0f,
        0.1f, -0.6f, 0.0f
    )

    private val vertexBuffer: FloatBuffer = ByteBuffer.allocateDirect(vertices.size * 4)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
        .apply {
            put(vertices)
            position(0)
        }

    fun draw(gl: GL10) {
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer)
        gl.glColor4f(0.1f, 0.6f, 0.2f, 1.0f)
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, vertices.size / 3)
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY)
    }
}
