// Stand-in for the ZenroDor push SDK (an outside push service, served by no registry): a receiver
// that also implements this gets the client's log lines.
package mixpushcore;

public interface ZenroDorLogger {
    void log(String tag, String content);

    void log(String tag, String content, Throwable throwable);
}
