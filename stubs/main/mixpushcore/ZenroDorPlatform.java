// Stand-in for the ZenroDor push SDK (an outside push service, served by no registry): a push
// platform and the registration id it gave this device.
package mixpushcore;

public class ZenroDorPlatform {
    private final String name;
    private final String regId;

    public ZenroDorPlatform(String name, String regId) {
        this.name = name;
        this.regId = regId;
    }

    public String getName() {
        return name;
    }

    public String getRegId() {
        return regId;
    }

    @Override
    public String toString() {
        return "ZenroDorPlatform{name=" + name + ", regId=" + regId + "}";
    }
}
