/*
 * Describes one captured request with its filter, info, URL, timing and retry values; matches,
 * isGet and isPost all read the filter and return false when it is null.
 */
package app.net.model;

import android.text.TextUtils;

import java.io.Serializable;

public class ApiRequest implements Serializable{
    public static final String METHOD_GET = "get";
    public static final String METHOD_POST = "post";
    public long timeout;
    public int retries;
    public RequestFilter filter;
    public RequestInfo info;
    public String url;
    public String referer;
    public long startTime;
    public long endTime;
    public long elapsed;

    public boolean matches(String rule){
        return filter!=null && filter.matches(rule);
    }

    public boolean isGet(){
        // Compares through toLowerCase, so a method of GET or Get counts; a null method gives
        // false.
        return filter!=null && filter.method!=null && TextUtils.equals(METHOD_GET,filter.method.toLowerCase());
    }

    public boolean isPost(){
        return filter!=null && filter.method!=null && TextUtils.equals(METHOD_POST,filter.method.toLowerCase());
    }
}
