// Stand-in for the ZenroDor push SDK (an outside push service, served by no registry).
package mixpushcore;

public interface ZenroDorRegisterCallback {
    /** Called once per register call; null when the push service was never initialized. */
    void onResult(ZenroDorRegisterResult result);
}
