/*
 * Replaces the FTP STOR command so that an upload to a path that already exists leaves that file
 * untouched. The client's data is still read from the data connection but thrown away, and the
 * client is told the transfer completed. execute chooses the path by checking whether the target
 * exists. Both paths send the same replies: 501 for a missing argument, 503 without PORT or PASV,
 * 550 for a bad or unwritable file, 150 before opening, 425, 426 or 551 on failure and 226 on
 * success. Both always reset the session and close the data connection.
 */
package com.ixribex.cameraftpserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;

import org.apache.ftpserver.command.impl.STOR;
import org.apache.ftpserver.ftplet.DataConnection;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;
import org.apache.ftpserver.impl.IODataConnectionFactory;
import org.apache.ftpserver.impl.LocalizedDataTransferFtpReply;
import org.apache.ftpserver.impl.LocalizedFtpReply;
import org.apache.ftpserver.impl.ServerDataConnectionFactory;
import org.apache.ftpserver.impl.ServerFtpStatistics;
import org.apache.ftpserver.util.IoUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TsStorCommand extends STOR {
    /**
     * Logs under the STOR class name through SLF4J; only the discarding path uses it, while the
     * writing path logs through TsLog.
     */
    private final Logger LOG = LoggerFactory.getLogger(STOR.class);
    private final String TAG = TsStorCommand.class.getSimpleName();

    @Override
    public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException, FtpException {
        String filename = request.getArgument();
        // Unlike inside the helpers, this lookup is not wrapped in a try, so an exception from
        // getFile reaches the caller.
        FtpFile file = session.getFileSystemView().getFile(filename);
        
        // Example: a second upload of an existing name goes to tsStorExecuteWithoutWrite. That
        // method drains the bytes, records them as an upload of that size and replies 226, while
        // the stored file stays as it was.
        if (file != null && file.doesExist()) {
            TsLog.i(TAG, "file " +filename + " is exist, skip");
            tsStorExecuteWithoutWrite(session, context, request);
        } else {
            tsStorExecuteWrite(session, context, request);
        }
    }

    // discards everything written to it
    public static class NullOutputStream extends OutputStream {
        /**
         * Only this command creates it, as a sink that gives transferFromClient somewhere to put
         * the bytes it reads.
         */
        private NullOutputStream() {}

        @Override
        public void write(int b) throws IOException {
        }

        @Override
        public void write(byte[] b) throws IOException {
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
        }
    }
    
    /**
     * Follows tsStorExecuteWrite step for step, except that no file stream is opened and the data
     * goes to NullOutputStream. An existing file that is not writable still gets a 550 reply
     * before any data is read.
     */
    public void tsStorExecuteWithoutWrite(
        final FtpIoSession session, final FtpServerContext context, final FtpRequest request)
        throws IOException, FtpException {
        try {
            // get file offset
            session.getFileOffset();

            // argument check
            String fileName = request.getArgument();
            if (fileName == null) {
                // send command syntax error
                session.write(LocalizedDataTransferFtpReply.translate(session, request, context, 501, "STOR", null, null));
                return;
            }
        
            // check that PORT or PASV was issued
            ServerDataConnectionFactory dataConnection = session.getDataConnection();
            // Only an IODataConnectionFactory without an address counts as missing PORT or PASV;
            // other factory types go on to open the connection.
            if (dataConnection instanceof IODataConnectionFactory && ((IODataConnectionFactory)dataConnection).getInetAddress() == null) {
                session.write(new DefaultFtpReply(503, "PORT or PASV must be issued first"));
                return;
            }
        
            // get file object
            FtpFile file = null;
            try {
                file = session.getFileSystemView().getFile(fileName);
            } catch (Exception ex) {
                LOG.debug("Exception getting file object", ex);
            }
        
            // A getFile failure is only logged and then reaches the client as a 550 through the
            // null file.
            if (file == null) {
                session.write(LocalizedDataTransferFtpReply.translate(session, request, context, 550, "STOR.invalid", fileName,
                        file));
                return;
            }
            // From here on, replies name the absolute path rather than the client's argument.
            fileName = file.getAbsolutePath();
        
            // get permission
            if (!file.isWritable()) {
                session.write(LocalizedDataTransferFtpReply.translate(session, request, context, 550, "STOR.permission", fileName,
                        file));
                return;
            }
        
            // now transfer file data
            session
                    .write(LocalizedFtpReply.translate(session, request, context, 150, "STOR", fileName))
                    .awaitUninterruptibly(10000);
        
            // The 150 reply above is awaited for up to 10 seconds, so it is sent before the data
            // connection is opened.
            DataConnection is;
            // Stays true unless the transfer completes, and it alone decides whether 226 is sent.
            boolean failure = true;
            long size = 0;
            try {
                is = session.getDataConnection().openConnection();
            } catch (Exception e) {
                LOG.debug("Exception getting the input data stream", e);
                session.write(LocalizedDataTransferFtpReply.translate(session, request, context, 425, "STOR", fileName, file));
                return;
            }
            
            try {
                // size counts the bytes read even though none are stored, and the statistics
                // record them as an upload of that size.
                size = is.transferFromClient(session.getFtpletSession(), new NullOutputStream());
                LOG.info("File {} received but not saved as it does not match the allowed pattern.", fileName);
                ((ServerFtpStatistics) context.getFtpStatistics()).setUpload(session, file, size);
                failure = false;
            } catch (SocketException ex) {
                LOG.debug("Socket exception during data transfer", ex);
                session.write(LocalizedDataTransferFtpReply.translate(session, request, context, 426, "STOR", fileName, file));
            } catch (IOException ex) {
                LOG.debug("IOException during data transfer", ex);
                session.write(LocalizedDataTransferFtpReply.translate(session, request, context, 551, "STOR", fileName, file));
            } 
        
            // if data transfer ok - send transfer complete message
            if (!failure) {
                session.write(LocalizedDataTransferFtpReply.translate(session, request, context, 226, "STOR", fileName, file, size));
            } 
        } finally {
            // cleanup
            session.resetState();
            // This cleanup runs on every return, including the early 501, 503 and 550 replies, so
            // the data connection is closed even when it was never opened.
            session.getDataConnection().closeDataConnection();
        }    
    }

    /**
     * Writing path: stores the client's data in the file, starting at the session's stored file
     * offset.
     */
    public void tsStorExecuteWrite(
            final FtpIoSession session, final FtpServerContext context, final FtpRequest request)
            throws IOException, FtpException {
        try {
            // get file offset
            long offset = session.getFileOffset();

            // argument check
            String fileName = request.getArgument();
            if (fileName == null) {
                // send command syntax error
                session.write(LocalizedDataTransferFtpReply.translate(session, request, context, 501, "STOR", null, null));
                return;
            }
        
            // check that PORT or PASV was issued
            ServerDataConnectionFactory dataConnection = session.getDataConnection();
            if (dataConnection instanceof IODataConnectionFactory && ((IODataConnectionFactory)dataConnection).getInetAddress() == null) {
                session.write(new DefaultFtpReply(503, "PORT or PASV must be issued first"));
                return;
            }
        
            // get file object
            FtpFile file = null;
            try {
                file = session.getFileSystemView().getFile(fileName);
            } catch (Exception ex) {
                TsLog.w(TAG, "Exception getting file object " + ex);
            }
        
            if (file == null) {
                session.write(LocalizedDataTransferFtpReply.translate(session, request, context, 550, "STOR.invalid", fileName,
                        file));
                return;
            }
            fileName = file.getAbsolutePath();
        
            // get permission
            if (!file.isWritable()) {
                session.write(LocalizedDataTransferFtpReply.translate(session, request, context, 550, "STOR.permission", fileName,
                        file));
                return;
            }
        
            // now transfer file data
            session
                    .write(LocalizedFtpReply.translate(session, request, context, 150, "STOR", fileName))
                    .awaitUninterruptibly(10000);
        
            // Starts as null so the finally block closes it only when createOutputStream
            // succeeded.
            OutputStream os = null;
            DataConnection is;
            boolean failure = true;
            long size = 0L;
            try {
                is = session.getDataConnection().openConnection();
            } catch (Exception e) {
                TsLog.w(TAG, "Exception getting the input data stream " + e);
                session.write(LocalizedDataTransferFtpReply.translate(session, request, context, 425, "STOR", fileName, file));
                return;
            }
        
            try {
                // The offset is passed to the file-system view's file, which decides where the
                // write begins.
                os = file.createOutputStream(offset);
                size = is.transferFromClient(session.getFtpletSession(), os);
                // Closed before the statistics call so its data is flushed to the file first; if
                // an exception skips this, IoUtils.close in the finally block still closes it.
                if (os != null) {
                    os.close();
                }
        
                ((ServerFtpStatistics) context.getFtpStatistics()).setUpload(session, file, size);
        
                failure = false;
            } catch (SocketException ex) {
                TsLog.w(TAG, "Socket exception during data transfer " + ex);
                session.write(LocalizedDataTransferFtpReply.translate(session, request, context, 426, "STOR", fileName, file));
            } catch (IOException ex) {
                TsLog.w(TAG, "IOException during data transfer " + ex);
                session.write(LocalizedDataTransferFtpReply.translate(session, request, context, 551, "STOR", fileName, file));
            } finally {
                IoUtils.close(os);
            }
        
            // if data transfer ok - send transfer complete message
            if (!failure) {
                session.write(LocalizedDataTransferFtpReply.translate(session, request, context, 226, "STOR", fileName, file, size));
            } 
        } finally {
            // cleanup
            session.resetState();
            // Same cleanup as the discarding path: session state is reset and the data connection
            // closed on every exit.
            session.getDataConnection().closeDataConnection();
        }
    }
}
