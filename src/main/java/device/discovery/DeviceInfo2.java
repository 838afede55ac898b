/*
 * Holds one discovered device's identity and network endpoint in public mutable fields, filled
 * with defaults, copied from another instance through copyFrom, or parsed from JSON by fromJson.
 * equals and hashCode cover the same five fields, so an instance held in a set or used as a map
 * key must not have those fields changed while it is stored.
 */
package device.discovery;

import java.time.Instant;
import java.util.Objects;

import org.json.JSONObject;

public class DeviceInfo2 {

    public static final int DEFAULT_PORT = 15740;

    public int vendorId = 0;
    public int productId = 0;
    public String guid = "";
    public String serialNum = "";
    public String friendName = "";
    public String ipAddress = "";
    public int port = DEFAULT_PORT;
    public boolean cached = false;
    /**
     * Set when the object is created, so a copy or a parsed instance overwrites it with the
     * source's time.
     */
    public Instant discoverTimestamp = Instant.now();

    public DeviceInfo2() {
    }

    public DeviceInfo2(DeviceInfo2 other) {
        this.copyFrom(other);
    }

    /**
     * Every key except port is required, and port falls back to DEFAULT_PORT when absent. A
     * missing key, a wrong type or malformed JSON is caught, its stack trace is printed and null
     * is returned, so callers must check for null.
     */
    public static DeviceInfo2 fromJson(String jsonString) {
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            DeviceInfo2 deviceInfo = new DeviceInfo2();
            deviceInfo.vendorId = jsonObj.getInt("vendorId");
            deviceInfo.productId = jsonObj.getInt("productId");
            deviceInfo.guid = jsonObj.getString("guid");
            deviceInfo.serialNum = jsonObj.getString("serialNum");
            deviceInfo.friendName = jsonObj.getString("friendName");
            deviceInfo.ipAddress = jsonObj.getString("ipAddress");
            deviceInfo.port = jsonObj.optInt("port", DEFAULT_PORT);
            // The JSON key is bCached rather than cached, and the timestamp is read as epoch
            // milliseconds.
            deviceInfo.cached = jsonObj.getBoolean("bCached");
            deviceInfo.discoverTimestamp = Instant.ofEpochMilli(jsonObj.getLong("discoverTimestamp"));

            return deviceInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copying references is enough because String and Instant are immutable. other must not be
     * null, copying onto itself is skipped, and this is returned for chaining.
     */
    public DeviceInfo2 copyFrom(DeviceInfo2 other) {
        if (this != other) {
            this.vendorId = other.vendorId;
            this.productId = other.productId;
            this.guid = other.guid;
            this.serialNum = other.serialNum;
            this.friendName = other.friendName;
            this.ipAddress = other.ipAddress;
            this.port = other.port;
            this.cached = other.cached;
            this.discoverTimestamp = other.discoverTimestamp;
        }

        return this;
    }

    public String describe() {
        return "\n VendorId: " + vendorId +
               "\n ProductId: " + productId +
               "\n GUID: " + guid +
               "\n SerialNumber: " + serialNum +
               "\n FriendName: " + friendName +
               "\n IP: " + ipAddress +
               "\n Port: " + port +
               "\n Cached: " + cached +
               "\n DiscoverTimestamp: " + discoverTimestamp.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // productId, port, cached and discoverTimestamp are left out, so the same device seen
        // again at another time or port compares equal.
        if (!(o instanceof DeviceInfo2)) return false;
        DeviceInfo2 that = (DeviceInfo2) o;
        return vendorId == that.vendorId &&
                Objects.equals(ipAddress, that.ipAddress) &&
                Objects.equals(friendName, that.friendName) &&
                Objects.equals(serialNum, that.serialNum) &&
                Objects.equals(guid, that.guid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(vendorId, ipAddress, friendName, serialNum, guid);
    }
}
