/*
 * Attaches a size-recording GlideListener to a Glide SingleRequest. It reads the request's
 * requestListeners field through reflection, appends the listener, and writes the list back.
 */
package app.glide;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.SingleRequest;
import com.didichuxing.doraemonkit.util.ReflectUtils;

import java.util.ArrayList;
import java.util.List;

public class GlideRequestHooker {
    
    public static void addListener(Object singleRequest) {
        try {
            //添加RequestListener监听器
            List<RequestListener> requestListeners = null;
            if (singleRequest instanceof SingleRequest) {
                ReflectUtils reflect = ReflectUtils.reflect(singleRequest);
                // The cast is unchecked, and an existing list is appended to in place.
                requestListeners = (List<RequestListener>) reflect.field("requestListeners").get();
            }
            if (null == requestListeners) {
                requestListeners = new ArrayList<>();
                requestListeners.add(new GlideListener());
            } else {
                requestListeners.add(new GlideListener());
            }
            if (singleRequest instanceof SingleRequest) {
                ReflectUtils reflect = ReflectUtils.reflect(singleRequest);
                // Writing the field back matters when it was null, because only then is the list a
                // fresh one the request has not seen.
                reflect.field("requestListeners", requestListeners);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
