/*
 * Slides a view up into place from one view-height below its laid-out position over 400 ms,
 * decelerating as it arrives.
 */
package app.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import org.jetbrains.annotations.NotNull;

public final class SlideFromBottom implements ViewAnimation {
    
    public SlideFromBottom() {
        super();
    }
    
    @Override
    @NotNull
    public Animator[] animate(@NotNull View view) {
        // Uses the measured height, so a view not yet measured starts at offset 0 and does not
        // move.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY",
                new float[]{view.getMeasuredHeight(), 0.0F});
        animator.setDuration(400L);
        animator.setInterpolator(new DecelerateInterpolator(1.3F));
        return new Animator[]{animator};
    }
}
