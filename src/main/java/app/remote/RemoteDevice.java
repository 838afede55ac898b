/*
 * Holds one peer device seen on the network and converts it to and from JSON and maps. Every field
 * except online is fixed at construction, and equals, hashCode and toString cover all nine fields;
 * several getters are aliases of the same field. fromJson accepts either peerId or id and either
 * transferPort or port, while toJson and toMap write both names of each pair, so toJson output
 * reads back through fromJson with the same values. The mask-taking copy and constructor fill
 * chosen arguments from an existing device or from defaults.
 */
package app.remote;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RemoteDevice {
    /**
     * Holds fromJson; it is built with a null marker that only forwards to the no-argument
     * constructor.
     */
    @NotNull
    public static final Companion companion = new Companion(null);

    @NotNull public final String id;

    @NotNull public final String name;

    @NotNull public final String platform;

    @NotNull public final String ip;

    public final int port;
    public final int protocolVersion;

    /**
     * Stored as given without copying, so later changes to the caller's list show here and in
     * equals and hashCode.
     */
    @NotNull public final List<String> capabilities;
    /**
     * fromJson defaults this to System.currentTimeMillis, so it is read as epoch milliseconds.
     */
    public final long lastSeen;
    /**
     * The only mutable field; because it feeds equals and hashCode, changing it alters the
     * device's hash.
     */
    public boolean online;

    public RemoteDevice(@NotNull String id, @NotNull String name, @NotNull String platform, @NotNull String ip, int port, int protocolVersion, @NotNull List<String> capabilities, long lastSeen, boolean online) {
        // Kotlin's checks throw on a null argument before any field is set; the int, long and
        // boolean fields need no check.
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(platform, "platform");
        Intrinsics.checkNotNullParameter(ip, "ip");
        Intrinsics.checkNotNullParameter(capabilities, "capabilities");
        this.id = id;
        this.name = name;
        this.platform = platform;
        this.ip = ip;
        this.port = port;
        this.protocolVersion = protocolVersion;
        this.capabilities = capabilities;
        this.lastSeen = lastSeen;
        this.online = online;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RemoteDevice)) {
            return false;
        }
        RemoteDevice other = (RemoteDevice) obj;
        // areEqual is null-safe, and capabilities compare as lists, so the same names in another
        // order make two devices unequal.
        return Intrinsics.areEqual(this.id, other.id) && Intrinsics.areEqual(this.name, other.name) && Intrinsics.areEqual(this.platform, other.platform) && Intrinsics.areEqual(this.ip, other.ip) && this.port == other.port && this.protocolVersion == other.protocolVersion && Intrinsics.areEqual(this.capabilities, other.capabilities) && this.lastSeen == other.lastSeen && this.online == other.online;
    }

    @NotNull
    public final List<String> getCapabilities() {
        // Returns the stored list itself; getCapabilityList below is an alias.
        return this.capabilities;
    }

    @NotNull
    public final List<String> getCapabilityList() {
        return this.capabilities;
    }

    @NotNull
    public final String getDeviceId() {
        return this.id;
    }

    @NotNull
    public final String getDeviceName() {
        return this.name;
    }

    @NotNull
    public final String getId() {
        return this.id;
    }

    @NotNull
    public final String getIp() {
        return this.ip;
    }

    @NotNull
    public final String getIpAddress() {
        return this.ip;
    }

    public final long getLastSeen() {
        return this.lastSeen;
    }

    public final long getLastSeenTime() {
        return this.lastSeen;
    }

    @NotNull
    public final String getName() {
        return this.name;
    }

    public final int getPort() {
        return this.port;
    }

    public final int getPortNumber() {
        return this.port;
    }

    @NotNull
    public final String getPlatform() {
        return this.platform;
    }

    @NotNull
    public final String getPlatformName() {
        return this.platform;
    }

    public final int getProtocolVersion() {
        return this.protocolVersion;
    }

    public final int getVersion() {
        return this.protocolVersion;
    }

    @Override
    public int hashCode() {
        // Folds the same nine fields as equals, in the same order, with multiplier 31, so equal
        // devices hash alike; int overflow simply wraps.
        return (((((((((((((((this.id.hashCode() * 31) + this.name.hashCode()) * 31) + this.platform.hashCode()) * 31) + this.ip.hashCode()) * 31) + Integer.hashCode(this.port)) * 31) + Integer.hashCode(this.protocolVersion)) * 31) + this.capabilities.hashCode()) * 31) + Long.hashCode(this.lastSeen)) * 31) + Boolean.hashCode(this.online);
    }

    public final boolean isOnline() {
        return this.online;
    }

    public final boolean isOnlineState() {
        return this.online;
    }

    public final void setOnline(boolean online) {
        this.online = online;
    }

    @NotNull
    public final String getBaseUrl() {
        return "http://" + this.ip + ":" + this.port;
    }

    @NotNull
    public final RemoteDevice copy(@NotNull String id, @NotNull String name, @NotNull String platform, @NotNull String ip, int port, int protocolVersion, @NotNull List<String> capabilities, long lastSeen, boolean online) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(platform, "platform");
        Intrinsics.checkNotNullParameter(ip, "ip");
        Intrinsics.checkNotNullParameter(capabilities, "capabilities");
        return new RemoteDevice(id, name, platform, ip, port, protocolVersion, capabilities, lastSeen, online);
    }

    @Override
    @NotNull
    public String toString() {
        String id = this.id;
        String name = this.name;
        String platform = this.platform;
        String ip = this.ip;
        int port = this.port;
        int protocolVersion = this.protocolVersion;
        List<String> capabilities = this.capabilities;
        long lastSeen = this.lastSeen;
        boolean online = this.online;
        // The online field is labelled isOnline here, matching its JSON key.
        return "RemoteDevice(id=" + id + ", name=" + name + ", platform=" + platform + ", ip=" + ip + ", port=" + port + ", protocolVersion=" + protocolVersion + ", capabilities=" + capabilities + ", lastSeen=" + lastSeen + ", isOnline=" + online + ")";
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public Companion() {
        }

        @NotNull
        public final RemoteDevice fromJson(@NotNull JSONObject json) {
            Intrinsics.checkNotNullParameter(json, "json");
            // A missing or non-array capabilities entry leaves the list empty.
            JSONArray capabilitiesArray = json.optJSONArray("capabilities");
            List<String> capabilities = new ArrayList();
            if (capabilitiesArray != null) {
                int length = capabilitiesArray.length();
                for (int i = 0; i < length; i++) {
                    // optString turns each element into text, so numeric entries become their
                    // string form.
                    String capability = capabilitiesArray.optString(i);
                    Intrinsics.checkNotNullExpressionValue(capability, "optString(...)");
                    capabilities.add(capability);
                }
            }
            // peerId wins over id. The inner lookup runs even when peerId exists, and a record
            // with neither key yields an empty id.
            String id = json.optString("peerId", json.optString("id", ""));
            Intrinsics.checkNotNullExpressionValue(id, "optString(...)");
            String name = json.optString("name", "Unknown");
            Intrinsics.checkNotNullExpressionValue(name, "optString(...)");
            String platform = json.optString("platform", "unknown");
            Intrinsics.checkNotNullExpressionValue(platform, "optString(...)");
            String ip = json.optString("ip", "");
            Intrinsics.checkNotNullExpressionValue(ip, "optString(...)");
            // For example, {"id":"a","port":9000} gives id "a", name "Unknown", platform
            // "unknown", ip "", port 9000, protocol version 1, no capabilities, lastSeen now and
            // online true.
            return new RemoteDevice(id, name, platform, ip, json.optInt("transferPort", json.optInt("port", 0)), json.optInt("protocolVersion", 1), capabilities, json.optLong("lastSeen", System.currentTimeMillis()), json.optBoolean("isOnline", true));
        }
    }

    // Each set bit in mask takes that argument from the given device instead.
    public static RemoteDevice copy$default(RemoteDevice remoteDevice, String id, String name, String platform, String ip, int port, int protocolVersion, List list, long lastSeen, boolean online, int mask, Object handler) {
        // With mask 511, all nine bits are set and the result is an exact copy of the device; with
        // mask 0, only the arguments are used.
        return remoteDevice.copy((mask & 1) != 0 ? remoteDevice.id : id, (mask & 2) != 0 ? remoteDevice.name : name, (mask & 4) != 0 ? remoteDevice.platform : platform, (mask & 8) != 0 ? remoteDevice.ip : ip, (mask & 16) != 0 ? remoteDevice.port : port, (mask & 32) != 0 ? remoteDevice.protocolVersion : protocolVersion, (mask & 64) != 0 ? remoteDevice.capabilities : list, (mask & 128) != 0 ? remoteDevice.lastSeen : lastSeen, (mask & 256) != 0 ? remoteDevice.online : online);
    }

    @NotNull
    public final JSONObject toJson() throws JSONException {
        // peerId and id carry the same value, as do transferPort and port, so readers using either
        // key find it.
        JSONObject put = new JSONObject().put("peerId", this.id);
        // The capabilities list is written as a JSON array built from its elements.
        return put.put("id", this.id).put("name", this.name).put("platform", this.platform).put("ip", this.ip).put("transferPort", this.port).put("port", this.port).put("protocolVersion", this.protocolVersion).put("capabilities", new JSONArray(this.capabilities)).put("lastSeen", this.lastSeen).put("isOnline", this.online);
    }

    // Each set bit in mask replaces that argument with its default value.
    public RemoteDevice(String id, String name, String platform, String ip, int port, int protocolVersion, List list, long lastSeen, boolean online, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        // Bits 32, 64, 128 and 256 select defaults of protocol version 1, an empty list, the
        // current time and online. Lower bits are ignored, so id through port always come from the
        // arguments. Mask 448 keeps the given version but defaults the other three.
        this(id, name, platform, ip, port, (mask & 32) != 0 ? 1 : protocolVersion, (mask & 64) != 0 ? CollectionsKt.emptyList() : list, (mask & 128) != 0 ? System.currentTimeMillis() : lastSeen, (mask & 256) != 0 ? true : online);
    }

    @NotNull
    public final Map<String, Object> toMap() {
        // Keys follow the same duplicated scheme as toJson, but capabilities stays the list object
        // rather than a JSON array, and numbers are boxed.
        return MapsKt.mapOf(TuplesKt.to("peerId", this.id), TuplesKt.to("id", this.id), TuplesKt.to("name", this.name), TuplesKt.to("platform", this.platform), TuplesKt.to("ip", this.ip), TuplesKt.to("transferPort", Integer.valueOf(this.port)), TuplesKt.to("port", Integer.valueOf(this.port)), TuplesKt.to("protocolVersion", Integer.valueOf(this.protocolVersion)), TuplesKt.to("capabilities", this.capabilities), TuplesKt.to("lastSeen", Long.valueOf(this.lastSeen)), TuplesKt.to("isOnline", Boolean.valueOf(this.online)));
    }
}
