/*
 * Forwards push callbacks and log calls as event maps to one sink function given at construction.
 * Each override null-checks its arguments, builds a map through ZenroDorEventMapper.INSTANCE and
 * invokes the sink directly on the calling thread. The Context arguments are only null-checked and
 * never otherwise used. Both log overloads emit a "log" event; the three-argument form folds the
 * throwable's message into the content.
 */
package app.zenrodor;

import android.content.Context;

import com.zenrodor.core.ZenroDorMessage;

import java.util.Map;

import mixpushcore.ZenroDorLogger;
import mixpushcore.ZenroDorPlatform;
import mixpushcore.ZenroDorReceiver;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.SourceDebugExtension;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SourceDebugExtension(
   "SMAP\nFlutterZenroDorReceiver.kt\nKotlin\n*S Kotlin\n*F\n+ 1 FlutterZenroDorReceiver.kt\ncom/zenrodor/flutter/FlutterZenroDorReceiver\n+ 2 fake.kt\nkotlin/jvm/internal/FakeKt\n*L\n1#1,38:1\n1#2:39\n*E\n"
)
public final class ZenroDorEventReceiver extends ZenroDorReceiver implements ZenroDorLogger {
   /**
    * The field is final and set once, so every event from this receiver goes to the same function.
    */
   @NotNull
   public final Function1<Map<String, ? extends Object>, Unit> sink;

   public ZenroDorEventReceiver(@NotNull Function1<? super Map<String, ? extends Object>, Unit> sink) {
      super();
      Intrinsics.checkNotNullParameter(sink, "sink");
      // The cast narrows the contravariant parameter type to the field's type. Erasure makes it a
      // no-op at runtime.
      this.sink = (Function1<Map<String, ? extends Object>, Unit>) (Function1) sink;
   }

   @Override
   public void log(@NotNull String tag, @NotNull String content) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(content, "content");
      this.sink.invoke(ZenroDorEventMapper.INSTANCE.buildLogEvent(tag, content));
   }

   @Override
   public void log(@NotNull String tag, @NotNull String content, @Nullable Throwable e) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(content, "content");
      // The sink and mapper are read into locals before the content string is assembled.
      Function1 target = this.sink;
      ZenroDorEventMapper mapper = ZenroDorEventMapper.INSTANCE;
      StringBuilder builder = new StringBuilder();
      builder.append(content);
      // Appends the throwable's message, if there is one, to the logged content
      String suffix;
      // Example: content "upload failed" with a throwable whose message is "timeout" gives "upload
      // failed: timeout". A null throwable or a null message leaves the content unchanged, and the
      // exception class and stack trace are dropped.
      if (e != null) {
         suffix = e.getMessage();
         if (suffix != null) {
            suffix = ": " + suffix;
         } else {
            suffix = "";
         }
      } else {
         suffix = "";
      }

      builder.append(suffix);
      target.invoke(mapper.buildLogEvent(tag, builder.toString()));
   }

   @Override
   public void onNotificationArrived(@NotNull Context context, @NotNull ZenroDorMessage message) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(message, "message");
      // Arrived and clicked notifications build the same map shape and differ only in the
      // eventType string.
      this.sink.invoke(ZenroDorEventMapper.INSTANCE.buildMessageEvent("notificationArrived", message));
   }

   @Override
   public void onNotificationClicked(@NotNull Context context, @NotNull ZenroDorMessage message) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(message, "message");
      this.sink.invoke(ZenroDorEventMapper.INSTANCE.buildMessageEvent("notificationClicked", message));
   }

   @Override
   public void onRegisterSucceed(@NotNull Context context, @NotNull ZenroDorPlatform platform) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(platform, "platform");
      // The registration event nests the platform's name and regId under "platform".
      this.sink.invoke(ZenroDorEventMapper.INSTANCE.buildRegisterSucceedEvent(platform));
   }

   @Override
   public void openApp(@NotNull Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      // No message or platform is attached here, so the map holds only eventType "openApp" and a
      // timestamp.
      this.sink.invoke(ZenroDorEventMapper.INSTANCE.buildSimpleEvent("openApp"));
   }
}
