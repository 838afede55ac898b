/*
 * Watches screenshot directories through Android FileObservers and reports files that look like
 * screenshots to a listener, but only while the app is in the foreground. startObservers stops any
 * running observers, merges the standard and screenshot directory lists from
 * ScreenshotDirectories, drops repeated absolute paths, and starts one observer per remaining
 * directory. Each observer's events pass through forwardEvent into onFileEvent, which filters
 * them, resolves the path with ScreenshotCompat, and then either rebuilds every observer or
 * invokes the listener. startObservers and stopObservers synchronize on this instance, and both
 * work on the observers list.
 */
package app.telrarel;

import android.os.FileObserver;
import android.util.Log;

import kotlin.text.StringsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.SourceDebugExtension;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

import kotlin.collections.CollectionsKt;

@SourceDebugExtension({"SMAP\nScreenshotDirectoryObserver.kt\nKotlin\n*S Kotlin\n*F\n+ 1 ScreenshotDirectoryObserver.kt\ncn/cupster/shot_plugin/common/ScreenshotDirectoryObserver\n+ 2 _Collections.kt\nkotlin/collections/CollectionsKt___CollectionsKt\n+ 3 fake.kt\nkotlin/jvm/internal/FakeKt\n*L\n1#1,114:1\n1663#2,8:115\n1863#2,2:123\n1863#2:125\n1864#2:127\n1#3:126\n*S KotlinDebug\n*F\n+ 1 ScreenshotDirectoryObserver.kt\ncn/cupster/shot_plugin/common/ScreenshotDirectoryObserver\n*L\n19#1:115,8\n21#1:123,2\n30#1:125\n30#1:127\n*E\n"})
public final class ScreenshotDirectoryObserver {

    @NotNull
    public final kotlin.jvm.functions.Function0<Boolean> isAppForeground;

    @NotNull
    public final Function1<ScreenshotEventPayload, Unit> listener;

    // Contains only observers that were created and started, and is emptied by stopObservers.
    @NotNull
    public final List<FileObserver> observers;
    public final int eventMask;
    // Bit tested in onFileEvent to separate directory events, which can only trigger a rebuild,
    // from file events.
    public final int dirFlag;

    public ScreenshotDirectoryObserver(@NotNull kotlin.jvm.functions.Function0<Boolean> isAppForeground, @NotNull
    Function1<? super ScreenshotEventPayload, Unit> listener) {
        super();
        Intrinsics.checkNotNullParameter(isAppForeground, "isAppForeground");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.isAppForeground = isAppForeground;
        this.listener = (Function1<ScreenshotEventPayload, Unit>) listener;
        this.observers = new ArrayList();
        this.eventMask = 3464;
        this.dirFlag = 1073741824;
    }

    // Returns an observer that is not yet watching, because startObservers calls startWatching
    // itself. Any throwable during construction is logged and turned into null, which the caller
    // skips.
    public final FileObserver createObserver(final File file) {
        try {
            final String absolutePath = file.getAbsolutePath();
            final int eventMask = this.eventMask;
            return new FileObserver(absolutePath, eventMask) {
                @Override  // android.os.FileObserver
                public void onEvent(int event, @org.jetbrains.annotations.Nullable
                String path) {
                    // The captured file tells onFileEvent which watched directory the event came
                    // from, because path arrives relative to that directory and may be null.
                    ScreenshotDirectoryObserver.forwardEvent(ScreenshotDirectoryObserver.this, file, event, path);
                }
            };
        }
        catch(Throwable throwable) {
            Log.w("DraneMex", "create FileObserver failed for " + file.getAbsolutePath() + ": " + throwable.getMessage());
            return null;
        }
    }

    public final void onFileEvent(File directory, int event, String relativePath) {
        if(!this.isAppForeground.invoke()) {
            return;
        }
        // Drops events that share no bit with 0x188. For example, 0x100 passes because 0x100 &
        // 0x188 is 0x100, while 0x2 gives 0 and returns.
        if((event & 0x188) == 0) {
            return;
        }
        ScreenshotCompat compat = ScreenshotCompat.INSTANCE;
        String absolutePath = compat.resolvePath(directory, relativePath);
        if(!StringsKt.isBlank(absolutePath)) {
            boolean isDirectoryEvent = (event & this.dirFlag) != 0;
            boolean isKeywordPath = compat.containsScreenshotKeyword(relativePath, absolutePath, directory.getAbsolutePath());
            // Directory events never reach the listener. For a keyword path they re-read the
            // directory lists and rebuild all observers, which also stops the observer that is
            // delivering this very event.
            if(isDirectoryEvent) {
                if(isKeywordPath) {
                    this.startObservers();
                }
                return;
            }
            else if(compat.isScreenshot(relativePath, directory.getAbsolutePath(), absolutePath, null)) {
                // Default mask 5 sets timestampMs to the current time and mediaUri to empty.
                // displayName keeps the text after the last separator, so "a/b.png" becomes
                // "b.png"; it is the whole relativePath when there is no separator, and empty when
                // relativePath is null.
                this.listener.invoke(new ScreenshotEventPayload(0L, absolutePath, null, (relativePath == null ? "" : StringsKt.substringAfterLast(relativePath, File.separatorChar, relativePath)), "file_observer", "best_effort", 5, null));
            }
        }
    }

    // Entry point used by the anonymous FileObserver to reach onFileEvent.
    public static final void forwardEvent(ScreenshotDirectoryObserver observer, File directory, int event, String path) {
        observer.onFileEvent(directory, event, path);
    }

    public final synchronized void startObservers() {
        this.stopObservers();
        ScreenshotDirectories screenshotDirectories = ScreenshotDirectories.INSTANCE;
        // Standard directories come first, so when both lists hold the same absolute path, the
        // standard entry is the one kept.
        Iterable directories = (Iterable)CollectionsKt.plus(screenshotDirectories.getStandardDirectories(), screenshotDirectories.getScreenshotDirectories());
        // Keep only the first directory for each absolute path
        ArrayList uniqueDirectories = new ArrayList();
        HashSet seenPaths = new HashSet();
        for(Object directory : directories) {
            if(seenPaths.add(((File)directory).getAbsolutePath())) {
                uniqueDirectories.add(directory);
            }
        }
        Iterable directoriesToWatch = (List)uniqueDirectories;
        for(Object directory : directoriesToWatch) {
            // A null from createObserver is skipped, so observers can end up shorter than the
            // directory list.
            FileObserver observer = this.createObserver(((File)directory));
            if(observer != null) {
                observer.startWatching();
                this.observers.add(observer);
            }
        }
    }

    public final synchronized void stopObservers() {
        for(Object element : this.observers) {
            // Each stop is guarded on its own, so one observer that throws does not leave the rest
            // running; the list is cleared afterwards in every case.
            try {
                Result.Companion resultCompanion = Result.Companion;
                ((FileObserver)element).stopWatching();
            }
            catch(Throwable th) {
                Result.Companion resultCompanion = Result.Companion;
                ResultKt.createFailure(th);
            }
        }
        this.observers.clear();
    }
}
