// Stand-in for the customer-service chat SDK (Qiyu/Unicorn, an outside service no registry serves here):
// the callback of an asynchronous SDK request.
package com.qiyukf.nimlib.sdk;

public interface RequestCallback<T> {
    void onSuccess(T result);

    void onFailed(int code);

    void onException(Throwable exception);
}
