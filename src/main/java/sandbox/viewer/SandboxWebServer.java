/*
 * An embedded NanoHTTPD server that exposes app and device data to a browser front end. serve
 * dispatches each request by exact path and HTTP method to one of the handler objects built in the
 * constructor, several of which share the app Context. Any request that matches no route is served
 * as a static file from the WebServer/ asset folder. For POST and PUT the body is parsed once
 * before routing, so handlers can read form parameters, uploaded files and the raw body. Every
 * response leaving serve carries CORS headers, and asset responses also carry no-cache headers.
 */
package sandbox.viewer;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import fi.iki.elonen.NanoHTTPD;

import app.router.DataHandler;
import app.router.DatabaseHandler;
import app.router.DeviceInfoHandler;
import app.router.FileHandler;
import app.router.LogHandler;
import app.router.PresetHandler;
import app.router.RouterHandler;
import handlers.TrackingHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

import app.remote.RemoteDevice;

import transfer.TransferClient;

public final class SandboxWebServer extends NanoHTTPD {
   @NotNull
   public static final String TAG = "SandboxWebServer";
   @NotNull
   public static final Companion companion = new Companion();
   @NotNull
   public final Context context;
   @NotNull
   public final DeviceInfoHandler infoHandler;
   @NotNull
   public final FileHandler fileHandler;
   @NotNull
   public final DatabaseHandler databaseHandler;
   @NotNull
   public final LogHandler logHandler;
   @NotNull
   public final DataHandler netFlowHandler;
   @NotNull
   public final RouterHandler routerHandler;
   @NotNull
   public final PresetHandler presetHandler;
   @NotNull
   public final TrackingHandler trackingHandler;

   /**
    * Each handler is built once per server and reused for every request this server handles.
    */
   public SandboxWebServer(@NotNull Context context, int port) {
      super(port);
      this.context = context;
      this.infoHandler = new DeviceInfoHandler(context);
      this.fileHandler = new FileHandler(context);
      this.databaseHandler = new DatabaseHandler(context);
      this.logHandler = new LogHandler();
      this.netFlowHandler = new DataHandler();
      this.routerHandler = new RouterHandler();
      this.presetHandler = new PresetHandler();
      this.trackingHandler = new TrackingHandler();
   }

   /**
    * Applied to every response leaving serve, including asset 404s, so pages from another origin
    * can call the routes; the preflight max age of 43200 seconds is twelve hours.
    */
   private final Response addCorsHeaders(Response response) {
      response.addHeader("Access-Control-Allow-Origin", "*");
      response.addHeader("Access-Control-Allow-Headers", "Content-Type");
      response.addHeader("Access-Control-max-age", "43200");
      response.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
      return response;
   }

   /**
    * Used only for asset responses, so the browser fetches the front end again each time instead
    * of keeping a stale copy.
    */
   private final Response addNoCacheHeaders(Response response) {
      response.addHeader("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");
      response.addHeader("Pragma", "no-cache");
      response.addHeader("Expires", "0");
      return response;
   }

   /**
    * Lower-cases the extension before matching the built-in table, so "app.JS" gives
    * application/javascript. Other extensions go to MimeTypeMap in their original case, and a null
    * result becomes application/octet-stream. A name with no dot yields an empty extension.
    */
   private final String mimeTypeOf(String fileName) {
      String extension = StringsKt.substringAfterLast(fileName, '.', "");
      String ext = extension.toLowerCase(Locale.ROOT);
      switch (ext) {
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

      String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
      if (mimeType == null) {
         mimeType = "application/octet-stream";
      }

      return mimeType;
   }

   // Serves the web front end bundled under the WebServer/ assets folder
   private final Response serveAsset(String uri) {
      // Every leading slash is removed, so "/" and "" both open WebServer/index.html, and
      // "/css/a.css" opens WebServer/css/a.css.
      String fileName = StringsKt.trimStart(uri, '/');
      if (fileName.length() == 0) {
         fileName = "index.html";
      }

      try {
         String assetPath = "WebServer/" + fileName;
         InputStream stream = this.context.getAssets().open(assetPath);
         String mime = this.mimeTypeOf(fileName);
         // The response length comes from stream.available(), which is taken here as the whole
         // asset size.
         Response response = newFixedLengthResponse(Response.Status.OK, mime, stream, (long) stream.available());
         return addNoCacheHeaders(response);
      } catch (IOException e) {
         Log.e(TAG, "Resource not found: " + fileName);
         Response response = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found: " + fileName);
         return addNoCacheHeaders(response);
      }
   }

   @Override
   @NotNull
   public Response serve(@NotNull IHTTPSession session) {
      String uri = session.getUri();
      NanoHTTPD.Method method = session.getMethod();
      Log.d(TAG, "Request: " + method + " " + uri);
      // A CORS preflight is answered with an empty 200 before any routing; plainResponse adds the
      // CORS headers itself.
      if (method == NanoHTTPD.Method.OPTIONS) {
         return this.plainResponse(Response.Status.OK, "text/plain", "");
      } else {
         // Both maps start empty, so GET requests and failed parses hand the handlers empty maps
         // rather than null.
         Map<String, String> files = new LinkedHashMap<>();
         Map<String, String> parms = new LinkedHashMap<>();
         if (method == NanoHTTPD.Method.POST || method == NanoHTTPD.Method.PUT) {
            try {
               // The body must be parsed before getParms so that form fields sent in a POST body
               // appear among the parameters. A parse failure is only logged, and routing
               // continues with whatever was collected.
               session.parseBody(files);
               parms = session.getParms();
            } catch (Exception e) {
               Log.e(TAG, "Error parsing body: " + e.getMessage());
            }
         }

         Response response;
         // Routes are tried in order and each one needs the exact path and method. A known path
         // with the wrong method, such as GET /upload, falls through to serveAsset and typically
         // ends in a 404.
         if (Intrinsics.areEqual(uri, "/phoneInfo") && method == NanoHTTPD.Method.GET) {
            response = this.infoHandler.buildDeviceResponse();
         } else if (Intrinsics.areEqual(uri, "/selfInfo") && method == NanoHTTPD.Method.GET) {
            response = this.infoHandler.buildSystemResponse();
         } else if (Intrinsics.areEqual(uri, "/header") && method == NanoHTTPD.Method.GET) {
            response = this.infoHandler.buildHeadersResponse(session);
         } else if (Intrinsics.areEqual(uri, "/getAppInfo") && method == NanoHTTPD.Method.GET) {
            response = this.infoHandler.buildAppInfoResponse();
         } else if (Intrinsics.areEqual(uri, "/list")) {
            FileHandler handler = this.fileHandler;
            Map<String, String> requestParms = session.getParms();
            response = handler.handleList(requestParms);
         } else if (Intrinsics.areEqual(uri, "/download") && method == NanoHTTPD.Method.GET) {
            FileHandler handler = this.fileHandler;
            Map<String, String> requestParms = session.getParms();
            response = handler.handleDownload(requestParms);
         } else if (Intrinsics.areEqual(uri, "/upload") && method == NanoHTTPD.Method.POST) {
            FileHandler handler = this.fileHandler;
            Map<String, String> requestParms = session.getParms();
            // Besides the query and form parameters, the upload handler receives the files map
            // that parseBody filled.
            response = handler.handleUpload(requestParms, files);
         } else if (Intrinsics.areEqual(uri, "/delete") && method == NanoHTTPD.Method.POST) {
            FileHandler handler = this.fileHandler;
            Map<String, String> requestParms = session.getParms();
            response = handler.handleDelete(requestParms);
         } else if (Intrinsics.areEqual(uri, "/move") && method == NanoHTTPD.Method.POST) {
            FileHandler handler = this.fileHandler;
            Map<String, String> requestParms = session.getParms();
            response = handler.handleMove(requestParms);
         } else if (Intrinsics.areEqual(uri, "/create") && method == NanoHTTPD.Method.POST) {
            FileHandler handler = this.fileHandler;
            Map<String, String> requestParms = session.getParms();
            response = handler.handleMkdir(requestParms);
         } else if (Intrinsics.areEqual(uri, "/databaseList") && method == NanoHTTPD.Method.GET) {
            response = this.databaseHandler.listDatabases();
         } else if (Intrinsics.areEqual(uri, "/tableList") && method == NanoHTTPD.Method.GET) {
            DatabaseHandler handler = this.databaseHandler;
            Map<String, String> requestParms = session.getParms();
            response = handler.listTables(requestParms);
         } else if (Intrinsics.areEqual(uri, "/allTableRecords") && method == NanoHTTPD.Method.GET) {
            DatabaseHandler handler = this.databaseHandler;
            Map<String, String> requestParms = session.getParms();
            response = handler.allTableRecords(requestParms);
         } else if (Intrinsics.areEqual(uri, "/updateRecord") && method == NanoHTTPD.Method.GET) {
            DatabaseHandler handler = this.databaseHandler;
            Map<String, String> requestParms = session.getParms();
            response = handler.updateRecord(requestParms);
         } else if (Intrinsics.areEqual(uri, "/deleteRecord") && method == NanoHTTPD.Method.GET) {
            DatabaseHandler handler = this.databaseHandler;
            Map<String, String> requestParms = session.getParms();
            response = handler.deleteRecord(requestParms);
         } else if (Intrinsics.areEqual(uri, "/query") && method == NanoHTTPD.Method.GET) {
            DatabaseHandler handler = this.databaseHandler;
            Map<String, String> requestParms = session.getParms();
            response = handler.query(requestParms);
         } else if (Intrinsics.areEqual(uri, "/downloadDb") && method == NanoHTTPD.Method.GET) {
            DatabaseHandler handler = this.databaseHandler;
            Map<String, String> requestParms = session.getParms();
            response = handler.downloadDb(requestParms);
         } else if (Intrinsics.areEqual(uri, "/getUserDefault") && method == NanoHTTPD.Method.GET) {
            response = this.databaseHandler.getUserDefault();
         } else if (Intrinsics.areEqual(uri, "/logs") && method == NanoHTTPD.Method.POST) {
            // Routes that take a JSON or text body receive it as the raw string from getPostData.
            response = this.logHandler.getLogs(getPostData(session, files));
         } else if (Intrinsics.areEqual(uri, "/cleanLogs") && method == NanoHTTPD.Method.GET) {
            response = this.logHandler.clear();
         } else if (Intrinsics.areEqual(uri, "/NetFlow/datas") && method == NanoHTTPD.Method.POST) {
            response = this.netFlowHandler.getDatas(getPostData(session, files));
         } else if (Intrinsics.areEqual(uri, "/NetFlow/setEnable") && method == NanoHTTPD.Method.POST) {
            response = this.netFlowHandler.setEnabled(getPostData(session, files));
         } else if (Intrinsics.areEqual(uri, "/NetFlow/isEnable") && method == NanoHTTPD.Method.POST) {
            // This route and clearDatas require POST but pass nothing from the body to the
            // handler.
            response = this.netFlowHandler.isEnabled();
         } else if (Intrinsics.areEqual(uri, "/NetFlow/clearDatas") && method == NanoHTTPD.Method.POST) {
            response = this.netFlowHandler.clear();
         } else if (Intrinsics.areEqual(uri, "/router/getAllRouters") && method == NanoHTTPD.Method.POST) {
            response = this.routerHandler.handleRouteList(getPostData(session, files));
         } else if (Intrinsics.areEqual(uri, "/router/invokeRouter") && method == NanoHTTPD.Method.POST) {
            response = this.routerHandler.handleRouteCall(getPostData(session, files));
         } else if (Intrinsics.areEqual(uri, "/preset/getPresetDefinitions") && method == NanoHTTPD.Method.GET) {
            response = this.presetHandler.getPresets();
         } else if (Intrinsics.areEqual(uri, "/preset/getVersionInfo") && method == NanoHTTPD.Method.GET) {
            response = this.presetHandler.getCurrentPreset();
         } else if (Intrinsics.areEqual(uri, "/preset/applyPreset") && method == NanoHTTPD.Method.POST) {
            response = this.presetHandler.applyPreset(getPostData(session, files));
         } else if (Intrinsics.areEqual(uri, "/tracking/events") && method == NanoHTTPD.Method.POST) {
            response = this.trackingHandler.queryLogs(getPostData(session, files));
         } else if (Intrinsics.areEqual(uri, "/tracking/clear") && method == NanoHTTPD.Method.GET) {
            response = this.trackingHandler.clearLogs();
         } else if (Intrinsics.areEqual(uri, "/transfer/devices") && method == NanoHTTPD.Method.GET) {
            response = this.handleTransferDevices();
         } else {
            // Anything unmatched is treated as a front-end file path.
            response = this.serveAsset(uri);
         }

         // CORS headers are added once here for every routed or asset response.
         return this.addCorsHeaders(response);
      }
   }

   // NanoHTTPD stores a raw request body under "postData" in the files map
   public final String getPostData(IHTTPSession session, Map<String, String> files) {
      // Falls back to an empty string when no raw body was stored, for instance on GET or after a
      // failed parse, so handlers never receive null.
      String postData = files.get("postData");
      return postData == null ? "" : postData;
   }

   /**
    * Initializes the shared TransferClient with this context on every call and starts discovery
    * only if the client still reports itself uninitialized. It then returns {"devices":[...]} plus
    * "localDevice" when one is known. Any exception becomes a JSON error carrying the exception
    * message, or a fixed fallback text when the message is null.
    */
   public final Response handleTransferDevices() {
      Response response;
      try {
         TransferClient client = TransferClient.Companion.getInstance();
         client.init(this.context);
         if (!client.isInitialized()) {
            client.startDiscovery();
         }

         // Refreshes with default arguments only when no local device is known, so a known device
         // is not looked up again on each request.
         if (client.getLocalDevice() == null) {
            TransferClient.refreshLocalDevice$default(client, 0, 1, null);
         }

         Iterable<RemoteDevice> devices = client.getDevices();
         RemoteDevice localDevice = client.getLocalDevice();
         JSONArray devicesJson = new JSONArray();
         for (RemoteDevice device : devices) {
            devicesJson.put(device.toJson());
         }

         JSONObject json = new JSONObject();
         json.put("devices", devicesJson);
         if (localDevice != null) {
            json.put("localDevice", localDevice.toJson());
         }

         response = JsonResponses.success(this, json);
      } catch (Exception e) {
         Log.e(TAG, "handleTransferDevices error: " + e.getMessage());
         String message = e.getMessage();
         response = JsonResponses.error(this, message == null ? "Transfer bridge unavailable" : message);
      }
      return response;
   }

   /**
    * Adds CORS headers itself because its OPTIONS caller returns before the final addCorsHeaders
    * step in serve.
    */
   public final Response plainResponse(Response.Status status, String mimeType, String text) {
      Response response = newFixedLengthResponse(status, mimeType, text);
      return this.addCorsHeaders(response);
   }

   public static final class Companion {
      public Companion() {
      }
   }
}
