/*
 * Turns push callbacks into plain string-keyed maps, each with an "eventType" string and a
 * "timestamp" in milliseconds. Registration and message events nest a second map, from
 * buildPlatformMap or buildMessageMap, under "platform" or "message". Log and error events put
 * "tag" and "content" at the top level instead. The shared INSTANCE has no fields, so calls can
 * come in any order, and each call reads the clock afresh. Kotlin's mapOf keeps entries in the
 * order given, so every map lists eventType first.
 */
package app.zenrodor;

import com.zenrodor.core.ZenroDorMessage;

import java.util.Map;

import mixpushcore.ZenroDorPlatform;

import kotlin.TuplesKt;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import kotlin.collections.MapsKt;

public final class ZenroDorEventMapper {
   @NotNull
   public static final ZenroDorEventMapper INSTANCE = new ZenroDorEventMapper();

   @NotNull
   public final Map<String, Object> buildRegisterSucceedEvent(@NotNull ZenroDorPlatform platform) {
      Intrinsics.checkNotNullParameter(platform, "platform");
      // The event type is fixed here, unlike buildMessageEvent, where the caller supplies it.
      return MapsKt.mapOf(TuplesKt.to("eventType", "registerSucceed"), TuplesKt.to("timestamp", this.currentTimestamp()), TuplesKt.to("platform", this.buildPlatformMap(platform)));
   }

   @NotNull
   public final Map<String, Object> buildMessageEvent(@NotNull String eventType, @NotNull ZenroDorMessage message) {
      Intrinsics.checkNotNullParameter(eventType, "eventType");
      Intrinsics.checkNotNullParameter(message, "message");
      // eventType is used as given; for example, the receiver passes "notificationArrived" or
      // "notificationClicked".
      return MapsKt.mapOf(TuplesKt.to("eventType", eventType), TuplesKt.to("timestamp", this.currentTimestamp()), TuplesKt.to("message", this.buildMessageMap(message)));
   }

   @NotNull
   public final Map<String, Object> buildSimpleEvent(@NotNull String eventType) {
      Intrinsics.checkNotNullParameter(eventType, "eventType");
      return MapsKt.mapOf(TuplesKt.to("eventType", eventType), TuplesKt.to("timestamp", this.currentTimestamp()));
   }

   @NotNull
   public final Map<String, Object> buildLogEvent(@NotNull String tag, @NotNull String content) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(content, "content");
      // Log and error events share the same four keys and differ only in the eventType value.
      return MapsKt.mapOf(TuplesKt.to("eventType", "log"), TuplesKt.to("timestamp", this.currentTimestamp()), TuplesKt.to("tag", tag), TuplesKt.to("content", content));
   }

   @NotNull
   public final Map<String, Object> buildErrorEvent(@NotNull String tag, @NotNull String content) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(content, "content");
      return MapsKt.mapOf(TuplesKt.to("eventType", "error"), TuplesKt.to("timestamp", this.currentTimestamp()), TuplesKt.to("tag", tag), TuplesKt.to("content", content));
   }

   @NotNull
   public final Map<String, Object> buildPlatformMap(@NotNull ZenroDorPlatform platform) {
      Intrinsics.checkNotNullParameter(platform, "platform");
      // The name and registration id are copied as the platform returns them, with no check or
      // default.
      return MapsKt.mapOf(TuplesKt.to("platformName", platform.getName()), TuplesKt.to("regId", platform.getRegId()));
   }

   @NotNull
   public final Map<String, Object> buildMessageMap(@NotNull ZenroDorMessage message) {
      Intrinsics.checkNotNullParameter(message, "message");
      // passThrough is boxed to a Boolean. The other four values are stored exactly as the message
      // getters return them.
      return MapsKt.mapOf(TuplesKt.to("title", message.getTitle()), TuplesKt.to("description", message.getDescription()), TuplesKt.to("platform", message.getPlatform()), TuplesKt.to("payload", message.getPayload()), TuplesKt.to("passThrough", message.isPassThrough()));
   }

   public final long currentTimestamp() {
      // This is wall-clock time since the epoch, so two events can show a later one with an
      // earlier stamp if the system clock is changed between them.
      return System.currentTimeMillis();
   }
}
