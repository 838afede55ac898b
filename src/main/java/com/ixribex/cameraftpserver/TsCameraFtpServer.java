/*
 * Runs a single Apache FtpServer instance on Android that accepts logins and uploads.
 * initializeServer builds a fresh FtpServerFactory with a custom ftplet, a "default" listener, a
 * replacement STOR command and a connection config. addUser then registers accounts, and start
 * creates and starts the server, rebuilding and retrying on failure. The factory, the user list
 * and the advertised IPs are shared state that stop tears down, so accounts must be added again
 * after every initializeServer; start does this itself from a saved copy. Server events arriving
 * through the TsFtpListener callbacks are relayed to an optionally registered listener.
 */
package com.ixribex.cameraftpserver;

import android.content.Context;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.ftpserver.ConnectionConfig;
import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerConfigurationException;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.CommandFactory;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DataConnectionFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class TsCameraFtpServer implements TsFtp.TsFtpListener {

    /**
     * Record of an account passed to addUser, kept so start can register the same accounts again
     * after it rebuilds the factory.
     */
    public static class UserInfo {
        String username;
        String password;
        String homeDirectory;
    
        public UserInfo(String username, String password, String homeDirectory) {
            this.username = username;
            this.password = password;
            this.homeDirectory = homeDirectory;
        }
    }

    /**
     * Pair of resolved addresses, each null when unusable; getPreferredIp favours the hotspot
     * address and falls back to Wi-Fi, so it returns null only when both are null.
     */
    public static class AdvertisedServerIps {
        private final String hotspotIp;
        private final String wifiIp;

        private AdvertisedServerIps(String hotspotIp, String wifiIp) {
            this.hotspotIp = hotspotIp;
            this.wifiIp = wifiIp;
        }

        private String getPreferredIp() {
            return hotspotIp != null ? hotspotIp : wifiIp;
        }
    }

    private final String TAG = TsCameraFtpServer.class.getSimpleName();
    /**
     * Last resolved addresses, null when invalid; set by initializeServer, compared by
     * isAdvertisedServerIpChanged and cleared by stop.
     */
    private String advertisedHotspotIp = null;
    private String advertisedWifiIp = null;
    /**
     * Receiver for relayed events; while it is null the callbacks below do nothing beyond their
     * log lines.
     */
    private TsFtp.TsFtpListener listener;
    /**
     * Null until initializeServer and again after stop; addUser, getFtpPort, closeAllDataSession
     * and start check it and return early while it is null.
     */
    private FtpServerFactory serverFactory;
    private FtpServer server;
    /**
     * Mirror of the accounts successfully saved to the user manager, used by start to restore them
     * after a rebuild; stop empties it.
     */
    private List<UserInfo> users = new ArrayList<>();
    private Context context;
    /**
     * Single worker thread on which stop runs server.stop, so the caller can give up after a
     * timeout.
     */
    private ExecutorService executorService;

    private static TsCameraFtpServer instance = null;

    /**
     * Private so that instances come only from getInstance.
     */
    private TsCameraFtpServer() {
        this.executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * Each addUser call appends to users again, so callers pass a copy taken before stop emptied
     * the list; the live list would be empty at this point.
     */
    private void addStoredUsers(List<UserInfo> usersToRestore) {
        for (UserInfo user : usersToRestore) {
            addUser(user.username, user.password, user.homeDirectory);
        }
    }

    /**
     * Turns off anonymous login and sets the login-failure limit to 0; initializeServer logs the
     * resulting values.
     */
    private final ConnectionConfig createNewConnectionConfig() {
        ConnectionConfigFactory builder = new ConnectionConfigFactory();
        builder.setAnonymousLoginEnabled(false);
        builder.setMaxLoginFailures(0);
    
        return builder.createConnectionConfig();
    }
    
    // can only have one ftp camera server
    public static synchronized TsCameraFtpServer getInstance() {
        if (instance == null) {
            instance = new TsCameraFtpServer();
        }
        return instance;
    }

    private boolean isInvalidIp(String ip) {
        return ip == null || ip.isEmpty() || "0.0.0.0".equals(ip);
    }

    /**
     * Maps invalid addresses to null, so later checks only need to test for null.
     */
    private String normalizeIp(String ip) {
        return isInvalidIp(ip) ? null : ip;
    }

    /**
     * Swaps the library's STOR handler for TsStorCommand, which does not overwrite files that
     * already exist; serverFactory must already exist, which initializeServer ensures.
     */
    private void registerCustomCommand() {
        TsLog.i(TAG, "register custom command");
        CommandFactoryFactory commandFactoryBuilder = new CommandFactoryFactory();
    
        commandFactoryBuilder.addCommand("STOR", new TsStorCommand());
        
        CommandFactory commandFactory = commandFactoryBuilder.createCommandFactory();
    
        serverFactory.setCommandFactory(commandFactory);
    }

    /**
     * When access-point mode is on but the first hotspot lookup gives no usable address, it waits
     * 50 ms and asks once more. The Wi-Fi address is looked up exactly once in every case, and
     * both results are normalized to null if invalid.
     */
    private AdvertisedServerIps resolveAdvertisedServerIps() {
        boolean isApEnabled = NetworkUtils.isApEnabled(context);
        TsLog.i(TAG, "isApEnabled: " + isApEnabled);

        String hotspotIp = NetworkUtils.getHotspotIPAddress(context, true, isApEnabled);
        if (isApEnabled && isInvalidIp(hotspotIp)) {
            TsLog.i(TAG, "get hotspot failed when ap enable, re-try after 50ms");
            sleepQuietly(50);
            hotspotIp = NetworkUtils.getHotspotIPAddress(context, true, isApEnabled);
        }
        TsLog.i(TAG, "resolved hotspot ip: " + hotspotIp);

        String wifiIp = NetworkUtils.getWifiIPAddress(context, true, isApEnabled);
        TsLog.i(TAG, "resolved wifi ip: " + wifiIp);

        return new AdvertisedServerIps(normalizeIp(hotspotIp), normalizeIp(wifiIp));
    }

    /**
     * Restores the interrupt flag instead of throwing, so the second lookup still runs at once and
     * code further up can still see the interrupt.
     */
    private void sleepQuietly(long timeMs) {
        try {
            Thread.sleep(timeMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            TsLog.w(TAG, "Interrupted while waiting to retry IP detection");
        }
    }

    /**
     * Caches both addresses so getAdvertisedServerIp can answer without querying the network
     * again.
     */
    private void updateAdvertisedServerIps() {
        AdvertisedServerIps advertisedServerIps = resolveAdvertisedServerIps();
        advertisedHotspotIp = advertisedServerIps.hotspotIp;
        advertisedWifiIp = advertisedServerIps.wifiIp;

        TsLog.i(TAG, "advertisedHotspotIp: " + advertisedHotspotIp);
        TsLog.i(TAG, "advertisedWifiIp: " + advertisedWifiIp);
    }

    /**
     * Does nothing before initializeServer. Each account gets write permission and is recorded in
     * users only if the user manager's save succeeds. A failed save is printed but not reported to
     * the caller, and the log line below runs either way.
     */
    public void addUser(String username, String password, String path) {
        if (serverFactory == null) {
            TsLog.i(TAG, "current ftp server not start");
            return;
        }
        BaseUser user = new BaseUser();
    
        user.setName(username);
        user.setPassword(password);
        user.setHomeDirectory(path);
    
        List<Authority> authorities = new ArrayList<>();
        authorities.add(new WritePermission());
    
        user.setAuthorities(authorities);

        try {
            serverFactory.getUserManager().save(user);
            users.add(new UserInfo(username, password, path));
        } catch(FtpException e) {
            e.printStackTrace();
        }
     
        TsLog.i(TAG, "add user " + username + ", home: " + path);
    }

    /**
     * Closes the data connection of each active session on the default listener and leaves control
     * connections open. stop calls it first because it needs serverFactory, which stop later
     * discards.
     */
    public void closeAllDataSession() {
        if (serverFactory == null) {
            TsLog.i(TAG, "server is release when close data session");
            return;
        }
    
        TsLog.i(TAG, "close all data session");

        Listener defaultListener = serverFactory.getListener("default");
    
        if (defaultListener != null) {
            // One try surrounds the whole loop, so an exception on one session skips all the
            // sessions after it.
            try {
                for(FtpIoSession session: defaultListener.getActiveSessions()) {
                    DataConnectionFactory connection = session.getDataConnection();
                    if (connection != null) {
                        connection.closeDataConnection();
                    } else {
                        TsLog.i(TAG, "can not find connection");
                    }
                }
            } catch (Exception e) {
                TsLog.e(TAG, "Exception occurred while closing data connection: " + e.getMessage());
            }
        } else {
            TsLog.i(TAG, "listener is not find when close data session");
        }
    }
    
    public String getAdvertisedServerIp() {
        if (advertisedHotspotIp != null && !advertisedHotspotIp.isEmpty()) {
            return advertisedHotspotIp;
        }
        if (advertisedWifiIp != null && !advertisedWifiIp.isEmpty()) {
            return advertisedWifiIp;
        }
        return "0.0.0.0";
    }

    /**
     * Returns 0 before initializeServer, -1 if the default listener is missing, and otherwise the
     * listener's port; start reads it to rebuild on the same port.
     */
    public int getFtpPort() {
        if (serverFactory == null) {
            TsLog.i(TAG, "current ftp server not start");
            return 0;
        }
        Listener listener = serverFactory.getListener("default");

        if (listener != null) {
            return listener.getPort();
        } else {
            return -1;
        }
    }

    /**
     * Alias of getAdvertisedServerIp.
     */
    @Deprecated
    public String getFtpServer() {
        return getAdvertisedServerIp();
    }

    /**
     * Replaces any previous factory with a new one, so accounts added before this call are not
     * carried over and addUser must be called afterwards. The ftplet receives this object as its
     * event listener, together with the factory's user manager.
     */
    public void initializeServer(int port) {
        updateAdvertisedServerIps();

        TsLog.i(TAG, "init ftp lets");
        serverFactory = new FtpServerFactory();
      
        Map<String, Ftplet> ftplets = new HashMap<>();

        Ftplet ftplet = new CustomFtplet(this, serverFactory.getUserManager());
        ftplets.put("customFtplet", ftplet);
    
        serverFactory.setFtplets(ftplets);
    
        TsLog.i(TAG, "init listen factory");
        ListenerFactory factory = new ListenerFactory();
        factory.setPort(port);
        
        // The library reads this idle timeout as seconds.
        factory.setIdleTimeout(240);

        // Registered under the name "default", which closeAllDataSession and getFtpPort look up.
        serverFactory.addListener("default", factory.createListener());
        // Must come after the factory is created, since it sets the command factory on it.
        registerCustomCommand();
        serverFactory.setConnectionConfig(createNewConnectionConfig());
        ConnectionConfig config = serverFactory.getConnectionConfig();
        TsLog.i(TAG, "FTP Connect Config: {" + 
        "maxThreads:" + config.getMaxThreads() + ", " +
        "maxLogins:" + config.getMaxLogins() + ", " +
        "maxLoginFailures:" + config.getMaxLoginFailures() + ", " +
        "loginFailureDelay:" + config.getLoginFailureDelay() + ", " +
        "isAnonymousLoginEnabled:" + config.isAnonymousLoginEnabled() + ", " +
        "maxAnonymousLogins:" + config.getMaxAnonymousLogins() + "}");

        TsLog.i(TAG, "after init server");
    }

    /**
     * Resolves the addresses again and compares the preferred ones without updating the cache.
     * Nothing cached but something found gives true, and nothing on either side gives false.
     * Something cached but nothing found gives true. Otherwise the result is true only when the
     * strings differ, for example a cached hotspot address against a Wi-Fi address found after the
     * hotspot was turned off.
     */
    public boolean isAdvertisedServerIpChanged() {
        String currentIp = new AdvertisedServerIps(advertisedHotspotIp, advertisedWifiIp).getPreferredIp();
        String nextIp = resolveAdvertisedServerIps().getPreferredIp();

        TsLog.i(TAG, "check change current advertised ip: " + currentIp);
        TsLog.i(TAG, "check change next advertised ip: " + nextIp);

        if (currentIp == null || currentIp.isEmpty()) {
            return nextIp != null;
        }

        if (nextIp == null) {
            return true;
        }

        return !currentIp.equals(nextIp);
    }

    /**
     * Alias of isAdvertisedServerIpChanged.
     */
    @Deprecated
    public boolean isNeedChangeServerIp() {
        return isAdvertisedServerIpChanged();
    }

    /**
     * This and each callback below relay the event to listener if one is set.
     */
    @Override
    public void onConnect(InetSocketAddress address) {
        if (listener != null) {
            listener.onConnect(address);
        }
    }

    @Override
    public void onDeleteFile(String ftpUsername, String filename) {
        if (listener != null) {
            listener.onDeleteFile(ftpUsername, filename);
        }
    }

    @Override
    public void onDisconnect(InetSocketAddress address) {
        if (listener != null) {
            listener.onDisconnect(address);
        }
    }

    @Override
    public void onLogin(String ftpUsername) {
        if (listener != null) {
            listener.onLogin(ftpUsername);
        }
    }

    @Override
    public void onLoginFailed(String ftpUsername, int reason) {
        if (listener != null) {
            listener.onLoginFailed(ftpUsername, reason);
        }
    }

    @Override
    public void onUploadEnd(String ftpUsername, String filename) {
        TsLog.i(TAG, "end upload " + filename + ", listener? " + (listener != null));

        if (listener != null) {
            listener.onUploadEnd(ftpUsername, filename);
        }
    }

    @Override
    public void onUploadStart(String ftpUsername, String filename) {
        TsLog.i(TAG, "start upload " + filename);

        if (listener != null) {
            listener.onUploadStart(ftpUsername, filename);
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(TsFtp.TsFtpListener listener) {
        this.listener = listener;
    }

    public void setLogInfo(int level, String logPath) {
        TsLog.init(level, logPath);
    }

    /**
     * Returns false if initializeServer has not run. On a configuration failure it rebuilds on
     * port 0 so the system picks a free port. On another FtpException it rebuilds on the same
     * port, and on any other exception it stops trying. Each rebuild re-adds the accounts from a
     * copy of users.
     */
    public Boolean start(int maxRetries) {
        if (serverFactory == null) {
            TsLog.i(TAG, "current ftp server not start");
            return false;
        }
        
        int retryCount = 0;
        boolean isRunning = false;
        Exception lastError = null;
        
        // With maxRetries 3 and a clash every time, attempts 1 and 2 rebuild on port 0, while
        // attempt 3 fails, runs stop without a rebuild and returns false with serverFactory null.
        // With maxRetries of 0 or less the loop never runs and true is returned without a server
        // being created.
        while (retryCount < maxRetries && !isRunning) {
            try {
                TsLog.i(TAG, "starting ftp server, attempt: " + (retryCount + 1));
                server = serverFactory.createServer();
                server.start();
                // If we get here, start was successful
                isRunning = true;
                TsLog.i(TAG, "started ftp server");
            } catch (FtpServerConfigurationException e) {
                // Port is already in use
                lastError = e;
                TsLog.w(TAG, "Port is already in use. automatically assigned");
                retryCount++;
    
                // Copied before stop, which empties users.
                List<UserInfo> oldUsers = new ArrayList<>(users);
                
                stop();
                
                if (retryCount < maxRetries) {
                    initializeServer(0);
                    addStoredUsers(oldUsers);
                }
                TsLog.e(TAG, "Failed to start FTP server: " + e.getMessage());
            } catch (FtpException e) {
                // Other FTP server exceptions

                lastError = e;
                retryCount++;
    
                // Get the port before stopping
                int currentPort = getFtpPort();
                List<UserInfo> oldUsers = new ArrayList<>(users);
                
                // Clean up current server instance
                stop();
                
                if (retryCount < maxRetries) {
                    // Reinitialize server with the same port
                    initializeServer(currentPort);
                    addStoredUsers(oldUsers);
                }
                TsLog.e(TAG, "Failed to start FTP server for FtpException: " + e.getMessage());
            } catch (Exception e) {
                // Handle any other unexpected exceptions
                lastError = e;
                TsLog.e(TAG, "Unexpected exception: " + e.getMessage());
                // Leaves the loop without calling stop, so the factory and the accounts stay as
                // they were.
                break;
            }
        }
        
        if (!isRunning && lastError != null) {
            TsLog.e(TAG, "Failed to start FTP server after " + maxRetries + " attempts");
            lastError.printStackTrace();
            return false;
        }
    
        return true;
    }
    
    public void stop() {
        TsLog.i(TAG, "stopping ftp server");
        closeAllDataSession();
    
        if (server != null) {
            // A server that already reports itself stopped is left alone, including its reference.
            if (!server.isStopped()) {  // Check if already stopped
                // Use a timeout for stopping the server
                Future<?> future = executorService.submit(() -> {
                    try {
                        server.stop();
                    } catch (Exception e) {
                        TsLog.e(TAG, "Error stopping server: " + e.getMessage());
                    }
                });
                
                try {
                    // Wait at most 500 ms for server to stop
                    future.get(500, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    TsLog.e(TAG, "Timeout while stopping FTP server");
                    // cancel(true) interrupts the worker if server.stop is still running; the
                    // reference is cleared either way.
                    future.cancel(true);
                } catch (Exception e) {
                    TsLog.e(TAG, "Error waiting for server to stop: " + e.getMessage());
                }
                server = null;
            }
        }
    
        if (serverFactory != null) {
            serverFactory.getListeners().clear();
            serverFactory.setUserManager(null);
            serverFactory.setCommandFactory(null);
            serverFactory.setFtplets(null);
            serverFactory = null;
        }

        users.clear();
        advertisedHotspotIp = null;
        advertisedWifiIp = null;
    
        TsLog.i(TAG, "stopped ftp server");
    }
}
