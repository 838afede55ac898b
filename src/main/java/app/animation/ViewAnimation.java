package app.animation;

import android.animation.Animator;
import android.view.View;

import w90.NotNull;

public abstract interface ViewAnimation {
    
    @NotNull
    public abstract Animator[] animate(@NotNull View view);
}
