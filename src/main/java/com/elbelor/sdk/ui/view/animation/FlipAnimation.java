/*
 * Animates a view turning about its vertical axis like a card: an entering view swings from
 * edge-on to facing the viewer while sliding in from the left, and a leaving view swings away
 * while sliding out to the right. initialize sets the start and end values and creates the Camera,
 * so it must run before applyTransformation, which interpolates those values on each frame.
 */
package com.elbelor.sdk.ui.view.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {
    private Camera camera;

    private float fromX;
    private float toX;
    private float fromZ;
    private float toZ;
    private float fromYDegrees;
    private float toYDegrees;
    private boolean in = true;

    private int width = 0;
    private int height = 0;

    public FlipAnimation(boolean in) {
        super();
        this.in = in;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);

        // Halves are stored so the Camera transform can be pivoted around the view's centre; a
        // 300×200 view gives 150 and 100.
        this.width = width / 2;
        this.height = height / 2;
        camera = new Camera();

        if (in) {
            fromYDegrees = -90;
            toYDegrees = 0;

            // Uses the full width parameter, not the halved field: for width 300 the view starts
            // 600 px to the left and 100 px deeper in z.
            fromX = -width * 2.0f;
            toX = 0;

            fromZ = width / 3.0f;
            toZ = 0;

        } else {
            fromYDegrees = 0;
            toYDegrees = 90;

            fromX = 0;
            toX = width * 2.0f;

            fromZ = 0;
            toZ = width / 3.0f;
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final float yDegrees = fromYDegrees + ((toYDegrees - fromYDegrees) * interpolatedTime);
        final float zDistance = fromZ + ((toZ - fromZ) * interpolatedTime);
        final float xDistance = fromX + ((toX - fromX) * interpolatedTime);

        final Matrix matrix = t.getMatrix();

        // save and restore keep one frame's translate and rotate from piling up on the Camera for
        // the next frame.
        camera.save();
        camera.translate(xDistance, 0, zDistance);
        camera.rotateY(yDegrees);
        camera.getMatrix(matrix);
        camera.restore();

        // Moving the centre to the origin before the camera matrix and back after it makes the
        // rotation turn about the view's middle rather than its top-left corner.
        matrix.preTranslate(-width, -height);
        matrix.postTranslate(width, height);
    }
}
