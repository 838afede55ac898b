/*
 * Keeps a weak reference to the most recently active Activity so that code without a Context of
 * its own can reach it. registerCallbacks installs an ActivityLifecycleTracker on the Application,
 * and its create, start and resume hooks pass through recordActivity, which replaces the shared
 * static activityRef. getCurrentActivity and finishServiceMessageActivity only read that field.
 * Until registerCallbacks has run and some activity has been recorded, both see null and do
 * nothing.
 */
package app.chat.support;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.qiyukf.unicorn.ui.activity.ServiceMessageActivity;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ActivityHolder {

    @NotNull
    public static final Companion Companion = new Companion(null);
    /**
     * Shared static state, written through setActivityRef and null until the first activity is
     * recorded. No shown callback clears it, so after an activity is destroyed it stays referenced
     * until a newer one is recorded or the referent is collected.
     */
    @Nullable
    public static WeakReference<Activity> activityRef;

    public static final class Companion {
        public Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Activities already running when this is called are recorded only at their next start or
         * resume. Each call adds one more tracker.
         */
        public final void registerCallbacks(@NotNull Application application) {
            Intrinsics.checkNotNullParameter(application, "application");
            application.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
        }

        @Nullable
        public final Activity getCurrentActivity() {
            // The result is null in two cases: nothing was ever recorded, or the recorded activity
            // was collected and get() yields null.
            if (ActivityHolder.getActivityRef() == null) {
                return null;
            }
            WeakReference activityRef = ActivityHolder.getActivityRef();
            Intrinsics.checkNotNull(activityRef);
            return (Activity) activityRef.get();
        }

        public final void finishServiceMessageActivity() {
            if (ActivityHolder.getActivityRef() == null) {
                return;
            }
            WeakReference activityRef = ActivityHolder.getActivityRef();
            Intrinsics.checkNotNull(activityRef);
            Activity activity = (Activity) activityRef.get();
            if (activity == null) {
                return;
            }
            // The class comparison is exact, so a subclass of ServiceMessageActivity is left
            // running.
            if (Intrinsics.areEqual(activity.getClass(), ServiceMessageActivity.class)) {
                WeakReference activityRef2 = ActivityHolder.getActivityRef();
                Intrinsics.checkNotNull(activityRef2);
                // The reference is read again and null-checked before finishing.
                Activity activity2 = (Activity) activityRef2.get();
                if (activity2 != null) {
                    activity2.finish();
                }
            }
        }

        public final void recordActivity(@NotNull Activity activity) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            // A fresh WeakReference is made each time, so the holder never keeps an activity
            // alive. The last event wins: resuming A after B was created makes A current again.
            ActivityHolder.setActivityRef(new WeakReference<>(activity));
        }

        // Remembers the activity that was last created, started or resumed.
        public static final class ActivityLifecycleTracker extends ActivityLifecycleAdapter {
            @Override // app.chat.support.ActivityLifecycleAdapter, android.app.Application.ActivityLifecycleCallbacks
            public void onActivityCreated(@NotNull Activity activity, @Nullable Bundle bundle) {
                Intrinsics.checkNotNullParameter(activity, "activity");
                ActivityHolder.Companion.recordActivity(activity);
            }

            @Override // app.chat.support.ActivityLifecycleAdapter, android.app.Application.ActivityLifecycleCallbacks
            public void onActivityResumed(@NotNull Activity activity) {
                Intrinsics.checkNotNullParameter(activity, "activity");
                ActivityHolder.Companion.recordActivity(activity);
            }

            @Override // app.chat.support.ActivityLifecycleAdapter, android.app.Application.ActivityLifecycleCallbacks
            public void onActivityStarted(@NotNull Activity activity) {
                Intrinsics.checkNotNullParameter(activity, "activity");
                ActivityHolder.Companion.recordActivity(activity);
            }
        }
    }

    public static final WeakReference getActivityRef() {
        return activityRef;
    }

    public static final void setActivityRef(WeakReference weakReference) {
        activityRef = weakReference;
    }

}
