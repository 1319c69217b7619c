/*
 * Captures a rectangle of a GLSurfaceView's current frame as a Bitmap. The read runs on the GL
 * thread through queueEvent; the whole surface is read and converted, then cropped, and the result
 * is delivered on the UI thread. The full-surface bitmap is kept in lastBitmap and replaced on
 * each capture.
 */
package com.seldalia.play68appsdk.lib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.opengl.GLException;
import android.opengl.GLSurfaceView;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class GlSnapshotCapturer {
    public interface BitmapCallback {
        void onCapture(Bitmap bitmap);
    }

    private final Activity activity;
    private final GLSurfaceView surfaceView;
    private Bitmap lastBitmap;

    public GlSnapshotCapturer(Activity activity, GLSurfaceView surfaceView) {
        this.activity = activity;
        this.surfaceView = surfaceView;
    }

    public void captureRegion(int x, int y, int width, int height, BitmapCallback cb) {
        surfaceView.queueEvent(() -> {
            EGL10 egl = (EGL10) EGLContext.getEGL();
            GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();
            lastBitmap = readPixels(0, 0, surfaceView.getWidth(), surfaceView.getHeight(), gl);
            Bitmap result = null;
            // Only the origin is checked here; a width or height running past the edge makes
            // createBitmap throw, which is caught and leaves the result null, so the callback gets
            // null for an out-of-range region or a failed read.
            if (lastBitmap!=null &&
                    lastBitmap.getWidth()>x && lastBitmap.getHeight()>y) {
                try {
                    result = Bitmap.createBitmap(lastBitmap, x, y, width, height);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            final Bitmap theBitmap = result;
            activity.runOnUiThread(() -> cb.onCapture(theBitmap));
        });
    }

    /**
     * Allocates two w*h int arrays of 4 bytes per pixel, so a 1080x1920 surface needs about 16.6
     * MB for them alone.
     */
    private Bitmap readPixels(int x, int y, int w, int h, GL10 gl) throws OutOfMemoryError {
        int [] srcPixels = new int[w * h];
        int [] dstPixels = new int[w * h];
        IntBuffer ib = IntBuffer.wrap(srcPixels);
        ib.position(0);
        try {
            gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
        } catch (GLException e) {
            e.printStackTrace();
            return null;
        }

        // flip vertically and swap red/blue channels (RGBA -> ARGB)
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                int pix = srcPixels[i * w + j];
                int pb = (pix >> 16) & 0xff;
                int pr = (pix << 16) & 0x00ff0000;
                // Example: 0x80112233 keeps 0x80 and 0x22, moves 0x11 to the low byte and 0x33 to
                // bits 16-23, giving 0x80332211.
                int argb = (pix & 0xff00ff00) | pr | pb;
                // OpenGL rows start at the bottom, so source row 0 is written to the last bitmap
                // row.
                dstPixels[(h - i - 1) * w + j] = argb;
            }
        }
        return Bitmap.createBitmap(dstPixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
