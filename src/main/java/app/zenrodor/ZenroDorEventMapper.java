package app.zenrodor;

import com.zenrodor.core.ZenroDorMessage;

import java.util.Map;

import jv.l_2;

import kotlin.TuplesKt;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import q10.x0_2;

/**
 * Stateless singleton, so each builder call returns a fresh map that depends only on its arguments
 * and the clock.
 */
public final class ZenroDorEventMapper {
   @NotNull
   public static final ZenroDorEventMapper INSTANCE = new ZenroDorEventMapper();

   /**
    * The platform is nested as its own map under "platform", holding platformName and regId.
    */
   @NotNull
   public final Map<String, Object> buildRegisterSucceedEvent(@NotNull l_2 platform) {
      Intrinsics.checkNotNullParameter(platform, "platform");
      return x0_2.W(TuplesKt.to("eventType", "registerSucceed"), TuplesKt.to("timestamp", this.currentTimestamp()), TuplesKt.to("platform", this.buildPlatformMap(platform)));
   }

   @NotNull
   public final Map<String, Object> buildMessageEvent(@NotNull String eventType, @NotNull ZenroDorMessage message) {
      Intrinsics.checkNotNullParameter(eventType, "eventType");
      Intrinsics.checkNotNullParameter(message, "message");
      return x0_2.W(TuplesKt.to("eventType", eventType), TuplesKt.to("timestamp", this.currentTimestamp()), TuplesKt.to("message", this.buildMessageMap(message)));
   }

   @NotNull
   public final Map<String, Object> buildSimpleEvent(@NotNull String eventType) {
      Intrinsics.checkNotNullParameter(eventType, "eventType");
      return x0_2.W(TuplesKt.to("eventType", eventType), TuplesKt.to("timestamp", this.currentTimestamp()));
   }

   @NotNull
   public final Map<String, Object> buildLogEvent(@NotNull String tag, @NotNull String content) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(content, "content");
      return x0_2.W(TuplesKt.to("eventType", "log"), TuplesKt.to("timestamp", this.currentTimestamp()), TuplesKt.to("tag", tag), TuplesKt.to("content", content));
   }

   /**
    * Same keys as buildLogEvent; only eventType differs, so consumers tell the two apart by that
    * alone.
    */
   @NotNull
   public final Map<String, Object> buildErrorEvent(@NotNull String tag, @NotNull String content) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(content, "content");
      return x0_2.W(TuplesKt.to("eventType", "error"), TuplesKt.to("timestamp", this.currentTimestamp()), TuplesKt.to("tag", tag), TuplesKt.to("content", content));
   }

   @NotNull
   public final Map<String, Object> buildPlatformMap(@NotNull l_2 platform) {
      Intrinsics.checkNotNullParameter(platform, "platform");
      return x0_2.W(TuplesKt.to("platformName", platform.a()), TuplesKt.to("regId", platform.b()));
   }

   /**
    * Values are stored exactly as the message returns them, with no defaults substituted.
    */
   @NotNull
   public final Map<String, Object> buildMessageMap(@NotNull ZenroDorMessage message) {
      Intrinsics.checkNotNullParameter(message, "message");
      return x0_2.W(TuplesKt.to("title", message.d()), TuplesKt.to("description", message.a()), TuplesKt.to("platform", message.c()), TuplesKt.to("payload", message.b()), TuplesKt.to("passThrough", message.e()));
   }

   /**
    * Wall-clock milliseconds since the Unix epoch; it follows the device clock, so it may go
    * backwards and must not order events.
    */
   public final long currentTimestamp() {
      return System.currentTimeMillis();
   }
}
