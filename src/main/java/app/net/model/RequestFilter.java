/*
 * Matches requests by URL substring: for url "/api/user" and rule "user", matches is true, and an
 * empty or null url always gives false.
 */
package app.net.model;

import android.text.TextUtils;

import java.io.Serializable;

public class RequestFilter implements Serializable{

    public String url;
    public String method;
    public String body;
    public String referer;
    public String extra;

    public boolean matches(String rule){
        return !TextUtils.isEmpty(url) && url.contains(rule);
    }

    @Override
    public String toString() {
        return String.format("[%s %s %s %s]", url, method, body, referer);
    }
}
