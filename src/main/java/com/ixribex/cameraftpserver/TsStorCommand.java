package com.ixribex.cameraftpserver;

import f60.d_2;
import f60.h_2;
import f60.o_2;

import i60.k_2;
import i60.m_2;
import i60.p_2;
import i60.r_2;
import i60.u_2;
import i60.v_2;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;

import org.apache.ftpserver.ftplet.FtpException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import t60.f_2;

import z50.v0_2;

/**
 * This STOR handler is registered by TsCameraFtpServer. When the lookup in execute returns a file
 * for which u() holds, the upload is read and discarded, so that file stays as it is. Otherwise
 * the upload is written normally.
 */
public class TsStorCommand extends v0_2 {
    /**
     * The logger is named after the parent class, so these messages share its logger.
     */
    private final Logger LOG = LoggerFactory.getLogger(v0_2.class);
    private final String TAG = TsStorCommand.class.getSimpleName();

    @Override
    public void execute(k_2 session, m_2 context, o_2 request) throws IOException, FtpException {
        String filename = request.c();
        f60.m_2 file = session.f().b(filename);
        
        if (file != null && file.u()) {
            TsLog.i(TAG, "file " +filename + " is exist, skip");
            tsStorExecuteWithoutWrite(session, context, request);
        } else {
            tsStorExecuteWrite(session, context, request);
        }
    }

    // discards everything written to it
    public static class NullOutputStream extends OutputStream {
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
     * This replies exactly as tsStorExecuteWrite does (150, then 226, or 425, 426 or 551), so the
     * client sees a normal upload while no byte is stored. The finally block also runs on the
     * early 501, 503 and 550 returns.
     */
    public void tsStorExecuteWithoutWrite(
        final k_2 session, final m_2 context, final o_2 request)
        throws IOException, FtpException {
        try {
            // get file offset
            session.e();

            // argument check
            String fileName = request.c();
            if (fileName == null) {
                // send command syntax error
                session.write(p_2.i(session, request, context, 501, "STOR", null, null));
                return;
            }
        
            // check that PORT or PASV was issued
            u_2 dataConnection = session.b();
            if (dataConnection instanceof i60.o_2 && ((i60.o_2)dataConnection).l() == null) {
                session.write(new h_2(503, "PORT or PASV must be issued first"));
                return;
            }
        
            // get file object
            f60.m_2 file = null;
            try {
                file = session.f().b(fileName);
            } catch (Exception ex) {
                LOG.debug("Exception getting file object", ex);
            }
        
            if (file == null) {
                session.write(p_2.i(session, request, context, 550, "STOR.invalid", fileName,
                        file));
                return;
            }
            fileName = file.e();
        
            // get permission
            if (!file.t()) {
                session.write(p_2.i(session, request, context, 550, "STOR.permission", fileName,
                        file));
                return;
            }
        
            // now transfer file data
            session
                    .write(r_2.h(session, request, context, 150, "STOR", fileName))
                    .awaitUninterruptibly(10000);
        
            // The 150 reply above is awaited for up to 10 s, ignoring interrupts, so it reaches
            // the client before the data stream is read.
            d_2 is;
            boolean failure = true;
            long size = 0;
            try {
                is = session.b().c();
            } catch (Exception e) {
                LOG.debug("Exception getting the input data stream", e);
                session.write(p_2.i(session, request, context, 425, "STOR", fileName, file));
                return;
            }
            
            try {
                // The byte count still appears in the 226 reply, so the client cannot tell the
                // data was discarded.
                size = is.c(session.g(), new NullOutputStream());
                LOG.info("File {} received but not saved as it does not match the allowed pattern.", fileName);
                ((v_2) context.c()).n(session, file, size);
                failure = false;
            } catch (SocketException ex) {
                LOG.debug("Socket exception during data transfer", ex);
                session.write(p_2.i(session, request, context, 426, "STOR", fileName, file));
            } catch (IOException ex) {
                LOG.debug("IOException during data transfer", ex);
                session.write(p_2.i(session, request, context, 551, "STOR", fileName, file));
            } 
        
            // if data transfer ok - send transfer complete message
            if (!failure) {
                session.write(p_2.j(session, request, context, 226, "STOR", fileName, file, size));
            } 
        } finally {
            // cleanup
            session.z();
            session.b().f();
        }    
    }

    /**
     * This is the regular STOR path, writing the data at the offset read at the start.
     */
    public void tsStorExecuteWrite(
            final k_2 session, final m_2 context, final o_2 request)
            throws IOException, FtpException {
        try {
            // get file offset
            long offset = session.e();

            // argument check
            String fileName = request.c();
            if (fileName == null) {
                // send command syntax error
                session.write(p_2.i(session, request, context, 501, "STOR", null, null));
                return;
            }
        
            // check that PORT or PASV was issued
            u_2 dataConnection = session.b();
            if (dataConnection instanceof i60.o_2 && ((i60.o_2)dataConnection).l() == null) {
                session.write(new h_2(503, "PORT or PASV must be issued first"));
                return;
            }
        
            // get file object
            f60.m_2 file = null;
            try {
                file = session.f().b(fileName);
            } catch (Exception ex) {
                TsLog.w(TAG, "Exception getting file object " + ex);
            }
        
            if (file == null) {
                session.write(p_2.i(session, request, context, 550, "STOR.invalid", fileName,
                        file));
                return;
            }
            fileName = file.e();
        
            // get permission
            if (!file.t()) {
                session.write(p_2.i(session, request, context, 550, "STOR.permission", fileName,
                        file));
                return;
            }
        
            // now transfer file data
            session
                    .write(r_2.h(session, request, context, 150, "STOR", fileName))
                    .awaitUninterruptibly(10000);
        
            OutputStream os = null;
            d_2 is;
            boolean failure = true;
            long size = 0L;
            try {
                is = session.b().c();
            } catch (Exception e) {
                TsLog.w(TAG, "Exception getting the input data stream " + e);
                session.write(p_2.i(session, request, context, 425, "STOR", fileName, file));
                return;
            }
        
            try {
                os = file.o(offset);
                size = is.c(session.g(), os);
                // The stream is closed inside the try, so a failure while closing becomes a 551
                // reply rather than a 226.
                if (os != null) {
                    os.close();
                }
        
                ((v_2) context.c()).n(session, file, size);
        
                failure = false;
            } catch (SocketException ex) {
                TsLog.w(TAG, "Socket exception during data transfer " + ex);
                session.write(p_2.i(session, request, context, 426, "STOR", fileName, file));
            } catch (IOException ex) {
                TsLog.w(TAG, "IOException during data transfer " + ex);
                session.write(p_2.i(session, request, context, 551, "STOR", fileName, file));
            } finally {
                // This is reached with os still open when the copy fails, or null when file.o
                // threw.
                f_2.b(os);
            }
        
            // if data transfer ok - send transfer complete message
            if (!failure) {
                session.write(p_2.j(session, request, context, 226, "STOR", fileName, file, size));
            } 
        } finally {
            // cleanup
            session.z();
            session.b().f();
        }
    }
}
