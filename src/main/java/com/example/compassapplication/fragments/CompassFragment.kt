/*
 * Renders a 3D arrow with OpenGL ES 1.0 calls, with the fragment itself acting as the renderer of
 * its GLSurfaceView. onCreateView builds the SharedValues and the Arrow and sets up the surface.
 * The GL thread then calls onSurfaceCreated once, onSurfaceChanged on each resize and onDrawFrame
 * for every frame. onDrawFrame reads the rotation matrix, bearing and geomagnetic field from
 * SharedValues to orient the arrow. onResume and onPause are passed on so the surface's render
 * thread follows the fragment's lifecycle.
 */
package com.example.compassapplication.fragments

import android.graphics.PixelFormat
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.example.compassapplication.R
import com.example.compassapplication.helper.SharedValues
import com.example.compassapplication.shape.Arrow
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class CompassFragment : Fragment(), GLSurfaceView.Renderer {
    private var mRootView: View? = null
    private var sharedValues: SharedValues? = null
    private var mGLSurfaceView: GLSurfaceView? = null
    private var arrow: Arrow? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(R.layout.fragment_compass, container, false)
        sharedValues = activity?.let { SharedValues(it) }
        arrow = Arrow()
        mGLSurfaceView = mRootView!!.findViewById(R.id.gl_surface_view_arrow)
        // Asks for 8 bits per RGBA channel, a 16-bit depth buffer and no stencil. The alpha
        // channel is what lets the cleared background stay see-through. GLSurfaceView requires
        // this call before setRenderer.
        mGLSurfaceView!!.setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        mGLSurfaceView!!.getHolder().setFormat(PixelFormat.TRANSLUCENT)
        mGLSurfaceView!!.setZOrderOnTop(true)
        mGLSurfaceView!!.setRenderer(this)
        return mRootView
    }

    override fun onResume() {
        super.onResume()
        mGLSurfaceView!!.onResume()
    }

    override fun onPause() {
        super.onPause()
        mGLSurfaceView!!.onPause()
    }

    override fun onSurfaceCreated(gl: GL10, eglConfig: EGLConfig) {
        gl.glDisable(GL10.GL_DITHER)
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST)
        gl.glClearColor(0f, 0f, 0f, 0f)
        gl.glClearDepthf(1.0f)
        gl.glShadeModel(GL10.GL_SMOOTH)
        gl.glEnable(GL10.GL_DEPTH_TEST)
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        gl.glViewport(0, 0, width, height)
        val ratio = width.toFloat() / height
        gl.glMatrixMode(GL10.GL_PROJECTION)
        gl.glLoadIdentity()
        // The frustum keeps the width-to-height ratio: 1080x1920 gives a ratio of 0.5625. Its 0.9
        // to 10 depth range contains the arrow placed 2 units away in onDrawFrame.
        gl.glFrustumf(-ratio, ratio, -1f, 1f, 0.9f, 10f)
    }

    override fun onDrawFrame(gl: GL10) {
        // Until a geomagnetic field is available, nothing is cleared or drawn.
        if (sharedValues!!.geomagneticField != null) {
            gl.glDisable(GL10.GL_DITHER)
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT or GL10.GL_DEPTH_BUFFER_BIT)
            // The arrow is drawn after this frame's modelview is built, below.
            gl.glMatrixMode(GL10.GL_MODELVIEW)
            gl.glLoadIdentity()
            gl.glTranslatef(0f, 0f, -2f)
            gl.glMultMatrixf(sharedValues!!.rotationMatrix, 0)
            // Turns the arrow by lastBearing minus declination, in degrees, about -z. A bearing of
            // 30 with a declination of 5 turns it by 25.
            gl.glRotatef(
                (sharedValues!!
                    .lastBearing - sharedValues!!
                    .geomagneticField!!.declination),
                0f,
                0f,
                -1f
            )
            arrow!!.draw(gl)
        }
    }
}
