// Stand-in for the ZenroDor push SDK (an outside push service, served by no registry): the answer
// to ZenroDorClient.register, the platform that registered and its registration id.
package mixpushcore;

public class ZenroDorRegisterResult extends ZenroDorPlatform {
    public ZenroDorRegisterResult(String name, String regId) {
        super(name, regId);
    }
}
