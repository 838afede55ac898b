/*
 * Holds nine non-null strings that describe a device and app for a login, as an immutable value.
 * Every constructor path ends in the checked constructor, so no instance can hold a null field.
 * copy and copyWithDefaults build new instances rather than changing one, and copyWithDefaults
 * uses a bit mask to choose which fields come from an existing object. equals, hashCode and
 * toString all cover the same nine fields in the same order.
 */
package loginprotocol;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class LoginData {
   @NonNull
   public final String deviceName;
   @NonNull
   public final String deviceType;
   @NonNull
   public final String osVersion;
   @NonNull
   public final String screen;
   @NonNull
   public final String manufacturer;
   @NonNull
   public final String ip;
   @NonNull
   public final String connectSerial;
   @NonNull
   public final String appName;
   @NonNull
   public final String appVersion;

   public LoginData(
           @NonNull String deviceName,
           @NonNull String deviceType,
           @NonNull String osVersion,
           @NonNull String screen,
           @NonNull String manufacturer,
           @NonNull String ip,
           @NonNull String connectSerial,
           @NonNull String appName,
           @NonNull String appVersion) {
      // All nine arguments are checked before any field is assigned, so a null anywhere throws an
      // exception that names that parameter and no object is built.
      Intrinsics.checkNotNullParameter(deviceName, "deviceName");
      Intrinsics.checkNotNullParameter(deviceType, "deviceType");
      Intrinsics.checkNotNullParameter(osVersion, "osVersion");
      Intrinsics.checkNotNullParameter(screen, "screen");
      Intrinsics.checkNotNullParameter(manufacturer, "manufacturer");
      Intrinsics.checkNotNullParameter(ip, "ip");
      Intrinsics.checkNotNullParameter(connectSerial, "connectSerial");
      Intrinsics.checkNotNullParameter(appName, "appName");
      Intrinsics.checkNotNullParameter(appVersion, "appVersion");

      this.deviceName = deviceName;
      this.deviceType = deviceType;
      this.osVersion = osVersion;
      this.screen = screen;
      this.manufacturer = manufacturer;
      this.ip = ip;
      this.connectSerial = connectSerial;
      this.appName = appName;
      this.appVersion = appVersion;
   }

   // Bit 0x40 of mask selects the empty default for connectSerial.
   public LoginData(String deviceName, String deviceType, String osVersion, String screen, String manufacturer, String ip, String connectSerial, String appName, String appVersion, int mask, DefaultConstructorMarker marker) {
      // Bits other than 64 are ignored, and so is marker. With mask 64 and a null connectSerial,
      // "" is used and passes the null check. With mask 0, the same null fails that check.
      this(deviceName, deviceType, osVersion, screen, manufacturer, ip, (mask & 64) != 0 ? "" : connectSerial, appName, appVersion);
   }

   @NonNull
   public final String getDeviceName() {
      return this.deviceName;
   }

   @NonNull
   public final String getDeviceType() {
      return this.deviceType;
   }

   @NonNull
   public final String getOsVersion() {
      return this.osVersion;
   }

   @NonNull
   public final String getScreen() {
      return this.screen;
   }

   @NonNull
   public final String getManufacturer() {
      return this.manufacturer;
   }

   @NonNull
   public final String getIp() {
      return this.ip;
   }

   @NonNull
   public final String getConnectSerial() {
      return this.connectSerial;
   }

   @NonNull
   public final String getAppName() {
      return this.appName;
   }

   @NonNull
   public final String getAppVersion() {
      return this.appVersion;
   }

   /**
    * Each read- accessor returns the same field as the matching get- accessor; for example,
    * readIp() and getIp() both return ip.
    */
   @NonNull
   public final String readDeviceName() {
      return this.deviceName;
   }

   @NonNull
   public final String readDeviceType() {
      return this.deviceType;
   }

   @NonNull
   public final String readOsVersion() {
      return this.osVersion;
   }

   @NonNull
   public final String readScreen() {
      return this.screen;
   }

   @NonNull
   public final String readManufacturer() {
      return this.manufacturer;
   }

   @NonNull
   public final String readIp() {
      return this.ip;
   }

   @NonNull
   public final String readConnectSerial() {
      return this.connectSerial;
   }

   @NonNull
   public final String readAppName() {
      return this.appName;
   }

   @NonNull
   public final String readAppVersion() {
      return this.appVersion;
   }

   @NonNull
   public final LoginData copy(
           @NonNull String deviceName,
           @NonNull String deviceType,
           @NonNull String osVersion,
           @NonNull String screen,
           @NonNull String manufacturer,
           @NonNull String ip,
           @NonNull String connectSerial,
           @NonNull String appName,
           @NonNull String appVersion
   ) {
      // The checks are repeated here, and the new object comes from the checked constructor,
      // leaving this instance unchanged.
      Intrinsics.checkNotNullParameter(deviceName, "deviceName");
      Intrinsics.checkNotNullParameter(deviceType, "deviceType");
      Intrinsics.checkNotNullParameter(osVersion, "osVersion");
      Intrinsics.checkNotNullParameter(screen, "screen");
      Intrinsics.checkNotNullParameter(manufacturer, "manufacturer");
      Intrinsics.checkNotNullParameter(ip, "ip");
      Intrinsics.checkNotNullParameter(connectSerial, "connectSerial");
      Intrinsics.checkNotNullParameter(appName, "appName");
      Intrinsics.checkNotNullParameter(appVersion, "appVersion");
      return new LoginData(deviceName, deviceType, osVersion, screen, manufacturer, ip, connectSerial, appName, appVersion);
   }

   // Copies source; every field whose bit is set in mask keeps the source's value.
   public static LoginData copyWithDefaults(LoginData source, String deviceName, String deviceType, String osVersion, String screen, String manufacturer, String ip, String connectSerial, String appName, String appVersion, int mask, Object unused) {
      // Bit values follow parameter order, from 1 for deviceName up to 256 for appVersion, and the
      // last parameter is ignored. For example, mask 65 (1 + 64) takes deviceName and
      // connectSerial from source, and the other seven from the arguments.
      if ((mask & 1) != 0) {
         deviceName = source.deviceName;
      }

      if ((mask & 2) != 0) {
         deviceType = source.deviceType;
      }

      if ((mask & 4) != 0) {
         osVersion = source.osVersion;
      }

      if ((mask & 8) != 0) {
         screen = source.screen;
      }

      if ((mask & 16) != 0) {
         manufacturer = source.manufacturer;
      }

      if ((mask & 32) != 0) {
         ip = source.ip;
      }

      if ((mask & 64) != 0) {
         connectSerial = source.connectSerial;
      }

      if ((mask & 128) != 0) {
         appName = source.appName;
      }

      if ((mask & 256) != 0) {
         appVersion = source.appVersion;
      }

      // Arguments whose bit is clear still pass through copy's null checks, so a null there throws
      // even though source is valid.
      return source.copy(deviceName, deviceType, osVersion, screen, manufacturer, ip, connectSerial, appName, appVersion);
   }

   @Override
   @NonNull
   public String toString() {
      // All fields appear in the text, including ip and connectSerial.
      return "LoginData(deviceName=" + this.deviceName + ", deviceType=" + this.deviceType + ", osVersion=" + this.osVersion + ", screen=" + this.screen + ", manufacturer=" + this.manufacturer + ", ip=" + this.ip + ", connectSerial=" + this.connectSerial + ", appName=" + this.appName + ", appVersion=" + this.appVersion + ")";
   }

   @Override
   public int hashCode() {
      // Folds the field hashes in declaration order with multiplier 31, giving h0·31^8 + h1·31^7 +
      // … + h8 with int overflow. Reordering the fields changes the result. The null branches are
      // not reached for instances built through the constructors, since those reject null.
      int result = 0;
      result = this.deviceName != null ? this.deviceName.hashCode() : 0;
      result = result * 31;
      result += this.deviceType != null ? this.deviceType.hashCode() : 0;
      result *= 31;
      result += this.osVersion != null ? this.osVersion.hashCode() : 0;
      result *= 31;
      result += this.screen != null ? this.screen.hashCode() : 0;
      result *= 31;
      result += this.manufacturer != null ? this.manufacturer.hashCode() : 0;
      result *= 31;
      result += this.ip != null ? this.ip.hashCode() : 0;
      result *= 31;
      result += this.connectSerial != null ? this.connectSerial.hashCode() : 0;
      result *= 31;
      result += this.appName != null ? this.appName.hashCode() : 0;
      result *= 31;
      return result + (this.appVersion != null ? this.appVersion.hashCode() : 0);
   }

   @Override
   public boolean equals(@Nullable Object other) {
      // The same object is equal at once. Otherwise other must be a LoginData whose nine fields
      // all match under null-safe equality, the same fields hashCode uses, so equal objects hash
      // alike.
      if (this != other) {
         if (other instanceof LoginData) {
            LoginData that = (LoginData)other;
            if (Intrinsics.areEqual(this.deviceName, that.deviceName) && Intrinsics.areEqual(this.deviceType, that.deviceType) && Intrinsics.areEqual(this.osVersion, that.osVersion) && Intrinsics.areEqual(this.screen, that.screen)
                    && Intrinsics.areEqual(this.manufacturer, that.manufacturer) && Intrinsics.areEqual(this.ip, that.ip) && Intrinsics.areEqual(this.connectSerial, that.connectSerial) && Intrinsics.areEqual(this.appName, that.appName)
                    && Intrinsics.areEqual(this.appVersion, that.appVersion)) {
               return true;
            }

            return false;
         }

         return false;
      }

      return true;
   }
}
