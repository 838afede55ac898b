/*
 * Declares the callback contract for server events (login, failed login, connect, disconnect,
 * upload start and end, delete) plus two login-failure reason constants; TsCameraFtpServer
 * implements it.
 */
package com.ixribex.cameraftpserver;

import java.net.InetSocketAddress;

public interface TsFtp {
    int LOGIN_FAIL_INVALID_USERNAME = 0;
    int LOGIN_FAIL_INVALID_PASSWORD = 1;
    
    interface TsFtpListener {
        void onLogin(String ftpUserName);
        void onLoginFailed(String ftpUserName, int reason);
        void onConnect(InetSocketAddress clientAddr);
        void onDisconnect(InetSocketAddress clientAddr);
        void onUploadStart(String ftpUserName, String filename);
        void onUploadEnd(String ftpUserName, String filename);
        void onDeleteFile(String ftpUserName, String filename);
    }
}
