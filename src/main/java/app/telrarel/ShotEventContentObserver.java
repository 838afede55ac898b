/*
 * Listens for changes to external images in MediaStore and reports the newest recent image that
 * ScreenshotCompat classifies as a screenshot. register adds this observer only when it is not yet
 * registered and read permission is granted; unregister removes it and clears the flag. Each
 * onChange rechecks registration, foreground state and permission, then runs queryLatestScreenshot
 * and passes any non-null payload to the listener. The query reads rows added within LOOKBACK_MS,
 * newest first, examines at most MAX_RESULTS of them, and returns null on any failure.
 */
package app.telrarel;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import java.io.Closeable;
import java.util.List;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.SourceDebugExtension;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.collections.CollectionsKt;

@SourceDebugExtension({"SMAP\nShotEventContentObserver.kt\nKotlin\n*S Kotlin\n*F\n+ 1 ShotEventContentObserver.kt\ncn/cupster/shot_plugin/common/ShotEventContentObserver\n+ 2 ArraysJVM.kt\nkotlin/collections/ArraysKt__ArraysJVMKt\n*L\n1#1,186:1\n37#2,2:187\n*S KotlinDebug\n*F\n+ 1 ShotEventContentObserver.kt\ncn/cupster/shot_plugin/common/ShotEventContentObserver\n*L\n178#1:187,2\n*E\n"})
public final class ShotEventContentObserver extends ContentObserver {

    @NotNull
    public final Context context;

    @NotNull
    public final kotlin.jvm.functions.Function0<Boolean> hasReadPermission;

    @NotNull
    public final kotlin.jvm.functions.Function0<Boolean> isAppForeground;

    @NotNull
    public final Function1<ScreenshotEventPayload, Unit> listener;
    // True only after registerContentObserver returned normally. unregister clears it even if
    // unregistering throws, and onChange ignores callbacks while it is false.
    public boolean registered;

    @NotNull
    public static final Companion Companion;

    public static final long LOOKBACK_MS = 10000L;

    // Limits the rows examined per query, not the matches found. If twelve recent images exist and
    // none of the newest eight qualifies, null is returned.
    public static final int MAX_RESULTS = 8;

    static {
        Companion = new Companion(null);
    }

    // ContentObserver delivers onChange through handler, so the query and the listener call run on
    // that handler's thread.
    public ShotEventContentObserver(@NotNull Context context, @NotNull Handler handler, @NotNull kotlin.jvm.functions.Function0<Boolean> hasReadPermission, @NotNull kotlin.jvm.functions.Function0<Boolean> isAppForeground, @NotNull Function1<? super ScreenshotEventPayload, Unit> listener) {
        super(handler);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(handler, "handler");
        Intrinsics.checkNotNullParameter(hasReadPermission, "hasReadPermission");
        Intrinsics.checkNotNullParameter(isAppForeground, "isAppForeground");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.context = context;
        this.hasReadPermission = hasReadPermission;
        this.isAppForeground = isAppForeground;
        this.listener = (Function1<ScreenshotEventPayload, Unit>) listener;
    }

    public final String[] getProjection() {
        List projection = CollectionsKt.createListBuilder();
        projection.add("_id");
        projection.add("_display_name");
        projection.add("mime_type");
        projection.add("date_added");
        projection.add("relative_path");
        return (String[])CollectionsKt.build(projection).toArray(new String[0]);
    }

    public final ScreenshotEventPayload queryLatestScreenshot() {
        ContentResolver resolver = this.context.getContentResolver();
        Uri collection = MediaStore.Images.Media.getContentUri("external");
        String[] projection = this.getProjection();
        String selection = "date_added >= ?";
        // date_added is stored in seconds
        String[] selectionArgs = new String[]{String.valueOf((System.currentTimeMillis() - LOOKBACK_MS) / 1000L)};
        try {
            // Sorted by date_added descending, so the first qualifying row is the newest
            // screenshot in the window.
            Cursor cursor = resolver.query(collection, projection, selection, selectionArgs, "date_added DESC");
            if(cursor == null) {
                return null;
            }
            Closeable closeable = (Closeable)cursor;
            Throwable failure = null;
            try {
                // getColumnIndex returns -1 for a missing column, and every read below checks its
                // index and falls back to empty or null.
                int idIndex = cursor.getColumnIndex("_id");
                int nameIndex = cursor.getColumnIndex("_display_name");
                int mimeIndex = cursor.getColumnIndex("mime_type");
                int relativePathIndex = cursor.getColumnIndex("relative_path");
                int count = 0;
                while(cursor.moveToNext() && count < MAX_RESULTS) {
                    ++count;
                    String displayName = nameIndex < 0 ? null : cursor.getString(nameIndex);
                    if(displayName == null) {
                        displayName = "";
                    }
                    String mimeType = mimeIndex < 0 ? null : cursor.getString(mimeIndex);
                    String relativePath = relativePathIndex < 0 ? null : cursor.getString(relativePathIndex);
                    if(relativePath == null) {
                        relativePath = "";
                    }
                    // MediaStore rows carry no absolute path here, so an empty string fills that
                    // slot. mimeType is null when its column is missing or its value is null.
                    if(ScreenshotCompat.INSTANCE.isScreenshot(displayName, relativePath, "", mimeType)) {
                        // Appends the row id to the collection URI; with no id column, the payload
                        // carries an empty mediaUri.
                        String mediaUri = idIndex < 0 ? "" : ContentUris.withAppendedId(collection, cursor.getLong(idIndex)).toString();
                        Intrinsics.checkNotNull(mediaUri);
                        // Mask 1 stamps the current time, and filePath stays empty because only
                        // the content URI is known.
                        return new ScreenshotEventPayload(0L, "", mediaUri, displayName, "media_store", "high", 1, null);
                    }
                }
                return null;
            }
            catch(Throwable throwable) {
                failure = throwable;
                throw throwable;
            }
            finally {
                // Closes the cursor on every exit. If the body threw, a failure while closing is
                // added to that throwable instead of replacing it.
                kotlin.io.CloseableKt.closeFinally(closeable, failure);
            }
        }
        catch(SecurityException e) {
            Log.w("DraneMex", "query MediaStore failed: " + e.getMessage());
            return null;
        }
        catch(Throwable throwable) {
            Log.w("DraneMex", "resolve screenshot from MediaStore failed: " + throwable.getMessage());
            return null;
        }
    }

    public final void register() {
        // Returns without change when already registered or when read permission is missing. A
        // failed registration leaves registered false, so a later call can try again.
        if(this.registered || !this.hasReadPermission.invoke().booleanValue()) {
            return;
        }
        try {
            // Passing true also delivers notifications for descendant URIs, such as individual
            // image entries under the collection.
            this.context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, ((ContentObserver)this));
            this.registered = true;
        }
        catch(Throwable throwable) {
            Log.w("DraneMex", "register MediaStore observer failed: " + throwable.getMessage());
        }
    }

    public final void unregister() {
        if(!this.registered) {
            return;
        }
        try {
            this.context.getContentResolver().unregisterContentObserver(((ContentObserver)this));
        }
        catch(Throwable ignored) {
        }
        this.registered = false;
    }

    @Override  // android.database.ContentObserver
    public void onChange(boolean selfChange, @Nullable Uri uri) {
        super.onChange(selfChange, uri);
        if(!this.registered || !this.isAppForeground.invoke().booleanValue() || !this.hasReadPermission.invoke().booleanValue()) {
            return;
        }
        // Each call runs a fresh query over the whole window, and no earlier result is remembered.
        ScreenshotEventPayload queryLatestScreenshot = this.queryLatestScreenshot();
        if(queryLatestScreenshot != null) {
            this.listener.invoke(queryLatestScreenshot);
        }
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
        public Companion() {
        }
    }
}
