package com.welvara.multimediaplatform.viewflip;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

/**
 * Flip animations for a ViewAnimator: the shown child turns away about its vertical axis, then
 * the next child turns in from the other side.
 */
public class AnimationFactory {

    /** Duration of each half of the flip, in ms. */
    private static final int HALF_FLIP = 250;

    /** LEFT_RIGHT: the shown child turns away to the right, the next comes in from the left. */
    public enum FlipDirection {
        LEFT_RIGHT
    }

    /**
     * Flips viewAnimator to its next child. Dash_Activity passes the gauge's new selection; the
     * pair of children alternates whatever it is, so the flip always shows the other child.
     */
    public static void flipTransition(ViewAnimator viewAnimator, FlipDirection dir, int selection) {
        Animation out = new FlipAnimation(0f, 90f);
        out.setDuration(HALF_FLIP);
        out.setInterpolator(new AccelerateInterpolator());

        Animation in = new FlipAnimation(-90f, 0f);
        in.setDuration(HALF_FLIP);
        in.setStartOffset(HALF_FLIP);
        in.setInterpolator(new DecelerateInterpolator());

        viewAnimator.setOutAnimation(out);
        viewAnimator.setInAnimation(in);
        viewAnimator.showNext();
    }

    /** Turns a view about its vertical centre line from one angle to another (degrees). */
    private static class FlipAnimation extends Animation {
        private final float from, to;
        private final Camera camera = new Camera();
        private float centerX, centerY;

        FlipAnimation(float from, float to) {
            this.from = from;
            this.to = to;
            setFillAfter(true);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            centerX = width / 2f;
            centerY = height / 2f;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            Matrix matrix = t.getMatrix();
            camera.save();
            camera.rotateY(from + (to - from) * interpolatedTime);
            camera.getMatrix(matrix);
            camera.restore();
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
    }
}
