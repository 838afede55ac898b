/*
 * Builds a single fade-in animator for a view, running its alpha from a configurable start value
 * up to fully opaque over 300 ms at constant speed.
 */
package app.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

import kotlin.jvm.JvmOverloads;

import org.jetbrains.annotations.NotNull;

public final class FadeAnimation implements ViewAnimation {
    public static final float DEFAULT_START_ALPHA = 0.0F;
    @NotNull
    public static final Companion Companion = new Companion();
    /**
     * Alpha the view jumps to when the animator starts; the end value is fixed at 1, so a start of
     * 0.4 fades in over the remaining 0.6.
     */
    public final float startAlpha;
    
    @JvmOverloads
    public FadeAnimation() {
        this(0.0F);
    }
    
    @JvmOverloads
    public FadeAnimation(float startAlpha) {
        super();
        this.startAlpha = startAlpha;
    }
    
    @Override
    @NotNull
    public Animator[] animate(@NotNull View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", new float[]{startAlpha, 1.0F});
        animator.setDuration(300L);
        animator.setInterpolator(new LinearInterpolator());
        return new Animator[]{animator};
    }
    
    public static final class Companion {
        
        public Companion() {
            super();
        }
    }
}
