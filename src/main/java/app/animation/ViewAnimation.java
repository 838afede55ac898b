/*
 * Contract for view effects: given a view, return the animators to play on it.
 */
package app.animation;

import android.animation.Animator;
import android.view.View;

import org.jetbrains.annotations.NotNull;

public abstract interface ViewAnimation {
    
    @NotNull
    public abstract Animator[] animate(@NotNull View view);
}
