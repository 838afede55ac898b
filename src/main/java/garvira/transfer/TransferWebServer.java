/*
 * Runs an embedded NanoHTTPD server that exposes transfer endpoints and the browser page that
 * calls them. serve() answers preflight requests at once, parses POST and PUT bodies into a map,
 * then matches on both path and method. The transfer endpoints pass the raw "postData" body, or
 * the query parameters, to the TransferHandler held by ObveTraManager, and /transfer/devices lists
 * known devices as JSON. Other whitelisted GET paths are served from the app's WebServer asset
 * folder. Every response leaving serve() carries CORS headers, static files also get no-cache
 * headers, and failures become a 500 JSON error body.
 */
package garvira.transfer;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import device.DeviceInfo;

import obvetra.ObveTraManager;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import transfer.TransferHandler;

public final class TransferWebServer extends NanoHTTPD {
    @NotNull
    public static final String TAG = "TransferWebServer";
    @NotNull
    public static final Companion Companion = new Companion();
    /**
     * Used both to open bundled assets and to initialize ObveTraManager when it has no handler
     * yet.
     */
    @NotNull
    public final Context context;

    public TransferWebServer(@NotNull Context context, int port) {
        super(port);
        this.context = context;
    }

    @Override
    @NotNull
    public Response serve(@NotNull IHTTPSession session) {
        Method method = session.getMethod();
        String uri = session.getUri();
        // CORS preflight
        if (method == Method.OPTIONS) {
            // A preflight gets an empty 200 with the CORS headers and skips body parsing and
            // routing.
            return addCorsHeaders(newFixedLengthResponse(Response.Status.OK, "text/plain", ""));
        }
        // For POST and PUT, parseBody fills this map. A failed parse is only logged, so the
        // handlers below then find no postData and receive an empty string instead of null.
        Map<String, String> body = new LinkedHashMap<>();
        if (method == Method.POST || method == Method.PUT) {
            try {
                session.parseBody(body);
            } catch (Exception e) {
                Log.e(TAG, "parseBody error: " + e.getMessage());
            }
        }
        Response response;
        // Each transfer route needs both the exact path and the method. A GET to a POST-only path
        // such as /transfer/request falls through to the GET branch, fails isStaticPath and ends
        // as 404.
        if ("/transfer/request".equals(uri) && method == Method.POST) {
            TransferHandler handler = getTransferHandler();
            if (handler != null) {
                // NanoHTTPD puts the raw body of a non-form POST under the "postData" key. A null
                // result from the handler is mapped to the same 500 error as a missing handler.
                String postData = body.get("postData");
                response = handler.handleRequest(postData != null ? postData : "");
                if (response == null) {
                    response = errorResponse("Transfer not available");
                }
            } else {
                response = errorResponse("Transfer not available");
            }
        } else if ("/transfer/response".equals(uri) && method == Method.POST) {
            TransferHandler handler = getTransferHandler();
            if (handler != null) {
                String postData = body.get("postData");
                response = handler.handleResponse(postData != null ? postData : "");
                if (response == null) {
                    response = errorResponse("Transfer not available");
                }
            } else {
                response = errorResponse("Transfer not available");
            }
        } else if ("/transfer/upload".equals(uri) && method == Method.POST) {
            TransferHandler handler = getTransferHandler();
            if (handler != null) {
                // Upload receives both the request parameters and the body map; for multipart
                // requests, NanoHTTPD fills that map with temporary file paths keyed by field
                // name.
                Map<String, String> params = session.getParms();
                response = handler.handleUpload(params, body);
                if (response == null) {
                    response = errorResponse("Transfer not available");
                }
            } else {
                response = errorResponse("Transfer not available");
            }
        } else if ("/transfer/text".equals(uri) && method == Method.POST) {
            TransferHandler handler = getTransferHandler();
            if (handler != null) {
                String postData = body.get("postData");
                response = handler.handleText(postData != null ? postData : "");
                if (response == null) {
                    response = errorResponse("Transfer not available");
                }
            } else {
                response = errorResponse("Transfer not available");
            }
        } else if ("/transfer/status".equals(uri) && method == Method.GET) {
            TransferHandler handler = getTransferHandler();
            if (handler != null) {
                Map<String, String> params = session.getParms();
                response = handler.handleStatus(params);
                if (response == null) {
                    response = errorResponse("Transfer not available");
                }
            } else {
                response = errorResponse("Transfer not available");
            }
        } else if ("/transfer/announce".equals(uri) && method == Method.POST) {
            TransferHandler handler = getTransferHandler();
            if (handler != null) {
                String postData = body.get("postData");
                response = handler.handleAnnounce(postData != null ? postData : "");
                if (response == null) {
                    response = errorResponse("Transfer not available");
                }
            } else {
                response = errorResponse("Transfer not available");
            }
        } else if ("/transfer/devices".equals(uri) && method == Method.GET) {
            // No handler is needed here, because the device list comes straight from
            // ObveTraManager.
            response = buildDevicesResponse();
        } else if (method == Method.GET) {
            // Only whitelisted paths reach the asset folder, so GET /api, for example, returns 404
            // without touching assets.
            if (isStaticPath(uri)) {
                response = staticResourceResponse(uri);
            } else {
                response = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found");
            }
        } else {
            // Any other method on an unmatched path, such as PUT or DELETE, gets 404.
            response = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found");
        }
        // CORS headers are added last, so every branch, including errors and 404s, carries them.
        return addCorsHeaders(response);
    }

    public final Response addCorsHeaders(Response response) {
        response.addHeader("Access-Control-Allow-Origin", "*");
        response.addHeader("Access-Control-Allow-Headers", "Content-Type");
        // Lets browsers cache the preflight result for 43200 seconds, which is 12 hours.
        response.addHeader("Access-Control-Max-Age", "43200");
        response.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        return response;
    }

    /**
     * Only static asset responses get these headers, so browsers refetch the page and scripts on
     * each request instead of reusing a cached copy.
     */
    public final Response addNoCacheHeaders(Response response) {
        response.addHeader("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");
        response.addHeader("Pragma", "no-cache");
        response.addHeader("Expires", "0");
        return response;
    }

    public final String getMimeType(String fileName) {
        // The extension is the text after the last dot, or empty if there is no dot. For example,
        // "js/app.Min.JS" yields "JS", which is lowercased to "js" and gives
        // application/javascript.
        String extension = StringsKt.substringAfterLast(fileName, '.', "");
        String lowerExtension = extension.toLowerCase(Locale.ROOT);
        switch (lowerExtension) {
            case "js":
                return "application/javascript";
            case "css":
                return "text/css";
            case "eot":
                return "application/vnd.ms-fontobject";
            case "gif":
                return "image/gif";
            case "htm":
                return "text/html";
            case "ico":
                return "image/x-icon";
            case "jpg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "svg":
                return "image/svg+xml";
            case "ttf":
                return "font/ttf";
            case "html":
                return "text/html";
            case "jpeg":
                return "image/jpeg";
            case "json":
                return "application/json";
            case "woff":
                return "font/woff";
            case "woff2":
                return "font/woff2";
            default:
                break;
        }
        // Unlisted extensions fall back to Android's MimeTypeMap, queried with the extension in
        // its original case. When it has no entry, the result is application/octet-stream; a name
        // without a dot looks up the empty string.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        return mimeType;
    }

    /**
     * Returns null only if ObveTraManager still has no handler after one initialize call. Every
     * caller turns null into a 500 "Transfer not available" response.
     */
    public final TransferHandler getTransferHandler() {
        ObveTraManager.Companion companion = ObveTraManager.Companion;
        TransferHandler handler = companion.getInstance().getTransferHandler();
        if (handler == null) {
            // lazily initialize the manager and retry
            companion.getInstance().initialize(this.context);
            handler = companion.getInstance().getTransferHandler();
        }
        return handler;
    }

    /**
     * Builds {"devices": [...], "localDevice": {...}} from each DeviceInfo's toJson, leaving out
     * localDevice when it is null. Any exception becomes a 500 carrying the exception message, or
     * "Unknown error" when the message is null.
     */
    public final Response buildDevicesResponse() {
        Response response;
        try {
            ObveTraManager.Companion companion = ObveTraManager.Companion;
            Iterable<DeviceInfo> devices = companion.getInstance().getDevices();
            DeviceInfo localDevice = companion.getInstance().getLocalDevice();
            JSONArray array = new JSONArray();
            for (DeviceInfo device : devices) {
                array.put(device.toJson());
            }
            JSONObject object = new JSONObject();
            object.put("devices", array);
            if (localDevice != null) {
                object.put("localDevice", localDevice.toJson());
            }
            response = jsonResponse(object);
        } catch (Exception e) {
            String message = e.getMessage();
            response = errorResponse(message == null ? "Unknown error" : message);
        }
        return response;
    }

    /**
     * The status is always 500, with a body such as {"success":false,"error":"Transfer not
     * available"}.
     */
    public final Response errorResponse(String message) {
        try {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json",
                    new JSONObject().put("success", false).put("error", message).toString());
        } catch (JSONException e) {
            // JSONException is checked, so sneakyThrow rethrows it unchanged. The throw keyword
            // here only satisfies the compiler, because sneakyThrow never returns normally.
            throw sneakyThrow(e);
        }
    }

    public final Response jsonResponse(JSONObject object) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", object.toString());
    }

    /**
     * Root, /index.html and /transfer all map to index.html. Other paths lose their leading
     * slashes, so /css/site.css is read from the asset WebServer/css/site.css.
     */
    public final Response staticResourceResponse(String path) {
        String fileName;
        if ("/".equals(path) || "/index.html".equals(path) || "/transfer".equals(path)) {
            fileName = "index.html";
        } else {
            fileName = StringsKt.trimStart(path, '/');
        }
        Response response;
        try {
            String assetPath = "WebServer/" + fileName;
            InputStream stream = context.getAssets().open(assetPath);
            String mimeType = getMimeType(fileName);
            // The asset stream becomes the response body, and its length is taken from
            // available().
            response = addNoCacheHeaders(newFixedLengthResponse(Response.Status.OK, mimeType, stream, stream.available()));
        } catch (IOException e) {
            // A missing asset yields a plain-text 404 that names the file, instead of propagating
            // the exception.
            Log.e(TAG, "Static resource not found: " + fileName);
            response = addNoCacheHeaders(newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found: " + fileName));
        }
        return response;
    }

    /**
     * True for the three index aliases, anything under /js/ or /css/, and the two SVG icons. For
     * example, /css/a.css is true and /img/a.png is false.
     */
    public final boolean isStaticPath(String uri) {
        if (!"/".equals(uri) && !"/index.html".equals(uri) && !"/transfer".equals(uri)) {
            return uri.startsWith("/js/") || uri.startsWith("/css/") || "/favicon.svg".equals(uri)
                    || "/app_logo.svg".equals(uri);
        }
        return true;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked exception leave the method without callers having
        // to declare it.
        throw (T) thrown;
    }

    /**
     * Has no members; it only gives the static Companion field its type.
     */
    public static final class Companion {
        public Companion() {}
    }
}
