/*
 * Builds a grow-in effect: two animators that scale a view's width and height together from a
 * chosen start factor back to normal size in 300 ms, slowing toward the end.
 */
package app.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import kotlin.jvm.JvmOverloads;

import org.jetbrains.annotations.NotNull;

public final class ScaleAnimation implements ViewAnimation {
    public static final float DEFAULT_START_SCALE = 0.5F;
    @NotNull
    public static final Companion Companion = new Companion();
    /**
     * Factor applied to both axes at the start; the default 0.5 begins the view at half its size.
     */
    public final float startScale;
    
    @JvmOverloads
    public ScaleAnimation() {
        this(0.5F);
    }
    
    @JvmOverloads
    public ScaleAnimation(float startScale) {
        super();
        this.startScale = startScale;
    }
    
    @Override
    @NotNull
    public Animator[] animate(@NotNull View view) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", new float[]{startScale, 1.0F});
        scaleX.setDuration(300L);
        scaleX.setInterpolator(new DecelerateInterpolator());
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", new float[]{startScale, 1.0F});
        scaleY.setDuration(300L);
        scaleY.setInterpolator(new DecelerateInterpolator());
        // The two per-axis animators are returned without being started, so the caller has to play
        // them together to keep the view's proportions.
        return new Animator[]{scaleX, scaleY};
    }
    
    public static final class Companion {
        
        public Companion() {
            super();
        }
    }
}
