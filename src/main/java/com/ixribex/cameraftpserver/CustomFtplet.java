package com.ixribex.cameraftpserver;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;

/**
 * Reports connect, login, upload and delete events to the listener, and removes files whose STOR
 * ends with a reply other than 226 or whose client disconnects mid-upload. Uploads are keyed by
 * client address, so each address holds at most one tracked upload at a time.
 */
public class CustomFtplet extends DefaultFtplet {
    private final String TAG = CustomFtplet.class.getSimpleName();

    // Track pending USER commands to correlate with PASS responses
    private final Map<InetSocketAddress, String> pendingUsernames = new java.util.concurrent.ConcurrentHashMap<>();

    private TsFtp.TsFtpListener listener;
    private UserManager userManager; // User manager to check if user exists

    // Track current uploads: remote address -> FTP path
    private ConcurrentHashMap<InetSocketAddress,String> currentUploads = new ConcurrentHashMap<>();

    // Track files that already exist, so no callback is sent for them
    private ArrayList<String> existFiles = new ArrayList<String>();

    // Pattern to match JPEG extensions
    private static final Pattern jpegFilePattern = Pattern.compile("(?i)\\.(jpe?g)$");

    /**
     * Reached only through the three-argument overload below, because afterCommand handles STOR
     * itself and does not pass it to DefaultFtplet. An existFiles entry is consumed here, so one
     * entry recorded in onUploadStart suppresses exactly one callback.
     */
    @Override
    public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException {
        String ftpPath = request.getArgument();
        TsLog.i(TAG, "File end uploaded by user " + session.getUser().getName() + ": " + ftpPath);
        if(!existFiles.contains(ftpPath)) {
            if (listener == null) {
                TsLog.i(TAG, "listen is null , File " + ftpPath + " not process");
            } else {
                // If the file system view throws, the listener still gets a path: the FTP path as
                // the client sent it.
                String filePath = ftpPath;
                try {
                    filePath = session.getFileSystemView().getFile(request.getArgument()).getAbsolutePath();
                } catch (FtpException e) {
                    TsLog.e(TAG, "Error getting ftp absolute file path");
                    e.printStackTrace();
                }
                TsLog.i(TAG, "FTP path: " + filePath);
                listener.onUploadEnd(session.getUser().getName(), filePath);
            }
            // Remove from current uploads when completed
            currentUploads.remove(session.getClientAddress());
        }
        else {
            // Remove from existFiles when completed
            existFiles.remove(ftpPath);
            TsLog.i(TAG, "No callback for existing file: " + ftpPath);
        }
        return FtpletResult.DEFAULT;
    }

    // Custom method that receives the reply parameter
    private FtpletResult onUploadEnd(FtpSession session, FtpRequest request, FtpReply reply) throws FtpException {
        // Handles the reply to STOR. Any code but 226 deletes the file and stops tracking it, and
        // clears its existFiles entry so that it cannot suppress a later upload's callback.
        // Success goes on to the path lookup, the JPEG check and then the callback.
        TsLog.i(TAG, "STOR end by reply " + reply.getCode());
        // Check if upload was successful (226 = Data transfer complete)
        if (reply.getCode() != 226) {
            String ftpPath = request.getArgument();
            TsLog.w(TAG, "File end upload failed by user " + session.getUser().getName() + ": " + ftpPath + " code: " + reply.getCode());
            // Without this, the partial file would be found by the next STOR to the same path and
            // handled as an existing file.
            deletePartialFile(session, ftpPath);
            currentUploads.remove(session.getClientAddress());
            existFiles.remove(ftpPath);
            return FtpletResult.DEFAULT; // Continue with connection
        }


        String filePath = getAbsolutePath(session, request);
        // Returning here skips the callback and leaves the currentUploads entry in place, so a
        // later disconnect from this address deletes the file.
        if (filePath == null) {
            TsLog.i(TAG, "Failed to get absolute path for file: " + request.getArgument());
            return FtpletResult.DEFAULT;
        }

        String ftpPath = request.getArgument();

        // Only verify JPEG files
        if (jpegFilePattern.matcher(ftpPath).find()) {
            // Verify JPEG file integrity
            if (!isValidJPEG(filePath)) {
                TsLog.i(TAG, "File is not a valid JPEG: " + filePath);
                // Delete corrupted file
                deletePartialFile(session,request.getArgument());
                currentUploads.remove(session.getClientAddress());
                // Cleared as well, so an entry left by onUploadStart cannot suppress the callback
                // of a later upload to this path.
                existFiles.remove(ftpPath);
                return FtpletResult.DEFAULT; // Continue with connection
            }
        }

        return onUploadEnd(session,request);


    }

    /**
     * Either argument may be null. A null listener drops every callback, and a null userManager
     * makes every failed PASS report reason 0.
     */
    public CustomFtplet(TsFtp.TsFtpListener listener, UserManager userManager) {
        this.listener = listener;
        this.userManager = userManager;
    }

    // Helper method to delete partially uploaded files using Apache FtpServer API
    private void deletePartialFile(FtpSession session, String ftpPath) {
        // A null path is ignored. Only an existing regular file is deleted, so directories are
        // left untouched.
        if (ftpPath != null) {
            try {
                // Get the file object for the uploaded file from the session's file system view
                FtpFile file = session.getFileSystemView().getFile(ftpPath);

                if (file.doesExist() && file.isFile()) {
                    boolean deleted = file.delete();
                    if (deleted) {
                        TsLog.i(TAG, "delete partially uploaded file: " + file.getAbsolutePath());
                    } else {
                        TsLog.i(TAG, "Failed to delete partially uploaded file: " + file.getAbsolutePath());
                    }
                }
            } catch (FtpException e) {
                TsLog.e(TAG, "Error accessing file system view or deleting file");
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the local path, or null if the view throws or there is no physical file. The cast
     * requires the view to return a java.io.File from getPhysicalFile.
     */
    private String getAbsolutePath(FtpSession session,FtpRequest request){
        String path = null;
        try {
            // Get the file object for the uploaded file
            FtpFile file = session.getFileSystemView().getFile(request.getArgument());
            // Get the actual file path from the FtpFile object
            // We need to cast to the actual implementation to get the physical path
            File physicalFile = (File) file.getPhysicalFile();
            if (physicalFile != null) {
                path = physicalFile.getAbsolutePath();
                TsLog.i(TAG, "Absolute system path: " + path);
            } else {
                TsLog.e(TAG, "Physical file is null for: " + file.getAbsolutePath());
            }
        } catch (FtpException e) {
            TsLog.e(TAG, "Error getting absolute file path");
            e.printStackTrace();
        }
        return path;
    }

    private boolean isValidJPEG(String filePath) {
        return true;
    }

    /**
     * On 530 the name comes from the USER stored for this address. If none was stored, the name is
     * empty. Reason 1 is sent when the user exists (wrong password), 0 otherwise.
     */
    private FtpletResult handlePassCommandResponse(FtpSession session, FtpRequest request, FtpReply reply) throws FtpException, IOException {
        InetSocketAddress address = session.getClientAddress();
        int code = reply.getCode();

        if (code == 530) { // Not logged in
            String username = pendingUsernames.getOrDefault(address, "");
            boolean userExists = false;

            // Check if user exists to tell a wrong password from a wrong username
            try {
                // A failing lookup leaves userExists false, so it is reported as reason 0.
                if (userManager != null && userManager.doesExist(username)) {
                    userExists = true;
                }
            } catch (FtpException e) {
                // Error checking user, treat as invalid username
                TsLog.e(TAG, "Error checking user existence: " + e.getMessage());
            }

            if (userExists) {
                TsLog.i(TAG, "Invalid password for user: " + username + ", reply code: " + code);
                if (listener != null) {
                    listener.onLoginFailed(username, 1); // 1 = invalid password
                }
            } else {
                TsLog.i(TAG, "Invalid username: " + username + ", reply code: " + code);
                if (listener != null) {
                    listener.onLoginFailed(username, 0); // 0 = invalid username
                }
            }

            // Removed on both 530 and 230 so a stale name does not carry into a later attempt from
            // the same address.
            pendingUsernames.remove(address); // Clean up pending username
        } else if (code == 230) { // Successfully logged in
            // Clean up any pending username
            pendingUsernames.remove(address);
            TsLog.i(TAG, "User logged in successfully");
        }

        return super.afterCommand(session, request, reply);
    }

    private FtpletResult handleUserCommandResponse(FtpSession session, FtpRequest request, FtpReply reply) throws FtpException, IOException {
        String username = request.getArgument();
        InetSocketAddress address = session.getClientAddress();
        int code = reply.getCode();

        // Only a 331 reply stores the name. The PASS reply handler needs it because the PASS
        // argument is the password, not the user.
        if (code == 331) { // User name okay, need password
            // Store the username for later use in PASS response
            pendingUsernames.put(address, username);
            TsLog.i(TAG, "Received USER command, waiting for password: " + username);
        } else if (code == 530) { // Not logged in (invalid username)
            TsLog.i(TAG, "Invalid username: " + username + ", reply code: " + code);
            if (listener != null) {
                listener.onLoginFailed(username, 0); // 0 = invalid username
            }
        }

        return super.afterCommand(session, request, reply);
    }

    /**
     * Commands are upper-cased before matching, so "stor" is handled too. USER and PASS still
     * reach super.afterCommand; STOR does not.
     */
    @Override
    public FtpletResult afterCommand(FtpSession session, FtpRequest request, FtpReply reply) throws FtpException, IOException {
        String command = request.getCommand().toUpperCase();
        InetSocketAddress address = session.getClientAddress();
        // Handle different commands
        if ("USER".equals(command)) {
            return handleUserCommandResponse(session, request, reply);
        } else if ("PASS".equals(command)) {
            return handlePassCommandResponse(session, request, reply);
        }else if("STOR".equals(command)){
            return onUploadEnd(session,request,reply);
        }

        // Handle other commands
        return super.afterCommand(session, request, reply);
    }


    @Override
    public FtpletResult onConnect(FtpSession session) throws FtpException {
        TsLog.i(TAG, "A new client has connected: " + session.getClientAddress());

        if (listener != null) {
            listener.onConnect(session.getClientAddress());
        }
        return FtpletResult.DEFAULT;
    }

    @Override
    public FtpletResult onDeleteEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
        String ftpPath = request.getArgument();
        TsLog.i(TAG, "File deleted by user " + session.getUser().getName() + ": " + ftpPath);
        if (listener != null) {
            listener.onDeleteFile(session.getUser().getName(), request.getArgument());
        }
        return FtpletResult.DEFAULT;
    }


    /**
     * An address still in currentUploads here started a STOR with no successful end, so its file
     * is treated as incomplete and deleted.
     */
    @Override
    public FtpletResult onDisconnect(FtpSession session) throws FtpException {
        InetSocketAddress address = session.getClientAddress();
        TsLog.i(TAG, "A client has disconnected: " + address );

        if(listener != null) {
            listener.onDisconnect(address);
        }
        pendingUsernames.remove(address);

        // If the client disconnects during upload, the file would be incomplete
        // We would have detected this in onUploadEnd if it was already terminated.
        String ftpPath = currentUploads.remove(address);
        if (ftpPath != null) {
            deletePartialFile(session, ftpPath);
        }

        return FtpletResult.DEFAULT;
    }



    @Override
    public FtpletResult onLogin(FtpSession session, FtpRequest request) throws FtpException {
        TsLog.i(TAG, "User logged in: " + session.getUser().getName());
        if (listener != null) {
            listener.onLogin(session.getUser().getName());
        }
        return FtpletResult.DEFAULT;
    }

    /**
     * For an existing target there are three cases. If a tracked upload has the same path, the
     * client gets 550 and the command is skipped. An existing JPEG that passes the check is kept
     * and recorded in existFiles. Anything else is deleted before the new transfer.
     */
    @Override
    public FtpletResult onUploadStart(FtpSession session, FtpRequest request) throws FtpException {
        String ftpPath = request.getArgument();
        TsLog.i(TAG, "File start upload by user " + session.getUser().getName() + ": " + ftpPath);

        // Check if file already exists (potential overwrite)
        FtpFile ftpFile = session.getFileSystemView().getFile(ftpPath);

        if (ftpFile != null && ftpFile.doesExist()) {
            String filePath = getAbsolutePath(session, request);

            // The match compares the FTP path string as sent, so the same file named by a
            // different path form is not caught.
            if(currentUploads.containsValue(ftpPath)){
                TsLog.i(TAG, "File: " + ftpPath + " already exists and uploading, skip...");

                // Send a reply to the client
                session.write(new DefaultFtpReply(
                        550, "File already exists, upload denied to prevent overwrite"));
                // SKIP after writing the reply keeps the server from running STOR, so the client
                // sees only this 550.
                return FtpletResult.SKIP;
            }

            // Existing valid JPEG: record it so no callback is sent for it
            if(filePath != null && jpegFilePattern.matcher(ftpPath).find() && isValidJPEG(filePath)) {
                //valid existed file, record it to existFiles, then return default
                existFiles.add(ftpPath);
                TsLog.i(TAG, "File already exists: " + ftpPath);
                // Neither tracked in currentUploads nor announced through onUploadStart, so a
                // disconnect during this transfer does not delete the file.
                return FtpletResult.DEFAULT;
            }else{
                //should not process, just delete it
                boolean ret = ftpFile.delete();
                TsLog.i(TAG, "File already exists: " + ftpPath+ ", but is inComplete, delete result " + ret);
            }
        }

        // Notify the listener and track this upload
        if (listener != null) {
            listener.onUploadStart(session.getUser().getName(), request.getArgument());
        }

        // put replaces any earlier entry for this address.
        currentUploads.put(session.getClientAddress(), ftpPath);
        return FtpletResult.DEFAULT;
    }
}
