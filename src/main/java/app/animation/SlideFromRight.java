/*
 * Mirror of the left slide: the view starts one root-view width to the right and decelerates back
 * to offset 0 over 400 ms.
 */
package app.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import org.jetbrains.annotations.NotNull;

public final class SlideFromRight implements ViewAnimation {
    
    public SlideFromRight() {
        super();
    }
    
    @Override
    @NotNull
    public Animator[] animate(@NotNull View view) {
        View rootView = view.getRootView();
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX",
                new float[]{rootView.getWidth(), 0.0F});
        animator.setDuration(400L);
        animator.setInterpolator(new DecelerateInterpolator(1.8F));
        return new Animator[]{animator};
    }
}
