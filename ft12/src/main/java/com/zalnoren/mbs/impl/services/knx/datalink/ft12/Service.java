/*
 * Drives a KNX link over a serial port using FT1.2 framing. connect opens and configures the port,
 * starts a read thread and then resets the link; each cEMI frame given to dataWrite is wrapped in
 * a variable-length frame that must be acknowledged before the call returns. The writing thread
 * and the read thread share isAckNeeded and the synch lock: the writer sends and waits, and the
 * read thread clears the flag and wakes it when an ACK byte arrives. The read thread also
 * validates incoming frames, acknowledges them, drops repeats and passes fresh payloads to
 * dataReceived, while clearing port ends its loop.
 */
package com.zalnoren.mbs.impl.services.knx.datalink.ft12;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.layerData.AbstractDataLink;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.time.Time;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Dictionary;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

class Service extends AbstractDataLink implements Runnable {

    private static final int DEFAULT_BAUDRATE = 19200;

    /**
     * Retries come after the first send, so a frame is written at most four times, each followed
     * by a wait of up to ACK_TIMEOUT ms, before an IOException is thrown.
     */
    private static final int MAX_RETRIES = 3;
    private static final int ACK_TIMEOUT = 510;
    /**
     * Passed to enableReceiveTimeout, so a single-byte read in run returns -1 after this many ms
     * without data, letting the loop recheck port.
     */
    private static final int READ_TIMEOUT = 250;

    private static final int BYTE_START_FIXED_LENGTH = 0x10;
    private static final int BYTE_START_VAR_LENGTH = 0x68;
    private static final int BYTE_END = 0x16;
    private static final int BYTE_ACK = 0xe5;

    /**
     * Fixed-length frame of start, control, checksum and end bytes; the checksum of a one-byte
     * control field is that byte, hence the two equal middle bytes.
     */
    private static final byte[] REQ_RESET = { (byte)BYTE_START_FIXED_LENGTH,
        (byte)0x40, (byte)0x40, (byte)BYTE_END };

    /**
     * Sent by reset as the data part of a variable-length frame, right after the reset frame.
     */
    private static final byte[] REQ_SET_LINK_LAYER;

    static {
        REQ_SET_LINK_LAYER = new byte[] {
                (byte)0xa9,
                (byte)0x00,
                (byte)0x18, (byte)0x34, (byte)0x56, (byte)0x78,
                (byte)0x0a };
    }

    /**
     * Reused by every dataWrite call; only touched inside the synchronized dataWrite and emptied
     * after each use.
     */
    private ByteArrayOutputStream baos = new ByteArrayOutputStream(256);

    private String commPort;
    private int baudrate;
    private int emiType;

    private SerialPort port;
    private InputStream in;
    private OutputStream out;

    /**
     * txFCB goes into each outgoing frame's control byte, rxFCB is the FCB expected in the next
     * new incoming frame, and rxChecksum is the checksum of the last accepted one; reset sets all
     * three back to these start values.
     */
    private boolean txFCB = true;
    private boolean rxFCB = true;
    private byte rxChecksum = 0;

    private Thread readThread = null;
    /**
     * Set by the writer for its whole retry loop and cleared by the read thread on ACK; waitForAck
     * waits on synch while it stays true.
     */
    private boolean isAckNeeded = false;
    private final Object synch = new Object();

    /**
     * "port" is mandatory and trimmed, baudrate defaults to 19200 and emiType to 513; an emiType
     * other than 257, 513 or 1025 is only logged and is still used.
     */
    Service(Dictionary props, Log log) {
        super(props, log);

        commPort = (String)props.get("port");

        if (commPort == null) {
            throw new IllegalArgumentException("Port not set");
        }

        commPort = commPort.trim();

        baudrate = KnxUtil.getIntProperty(props, "baudrate",
                DEFAULT_BAUDRATE);
        emiType = KnxUtil.getIntProperty(props, "emiType", 513);

        if (emiType != 1025 && emiType != 257 && emiType != 513) {
            log.warning("Unknown EMI type: " + emiType, null);
        }
    }

    /** Implements abstract parent's method */
    public final synchronized void connect() throws IOException, InterruptedException {
        if (isConnected()) {
            return;
        }

        try {
            CommPortIdentifier id = CommPortIdentifier.getPortIdentifier(commPort);
            // Waits up to 100 ms for the port to become free; PortInUseException and
            // NoSuchPortException are rethrown below as IOException.
            port = (SerialPort)id.open("FT1.2 Driver", 100);

            // 8 data bits, 1 stop bit, even parity; if the port rejects these settings only a
            // warning is logged and connecting goes on.
            try {
                port.setSerialPortParams(baudrate, SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_1, SerialPort.PARITY_EVEN);

                port.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);

                port.enableReceiveThreshold(512);

                port.enableReceiveTimeout(READ_TIMEOUT);
            }
            catch (UnsupportedCommOperationException ex) {
                super.log.warning("[FT1.2 Driver] cannot initialize serial port parameters",
                        ex);
            }

            // If the streams cannot be obtained the port is closed and cleared, so isConnected
            // stays false.
            try {
                in = port.getInputStream();
                out = port.getOutputStream();
            }
            catch (IOException ex) {
                port.close();
                port = null;
                throw ex;
            }
        }
        catch (PortInUseException e) {
            throw new IOException(e.toString());
        }
        catch (NoSuchPortException e) {
            throw new IOException(e.toString());
        }

        // The read thread must run before reset, because reset blocks in writeRawMessage until
        // this thread sees the ACK bytes.
        readThread = new Thread(this, "FT1.2 Read Thread");
        readThread.start();

        try {
            reset();
        }
        catch (IOException e) {
            // Closes without a notification, since the connected state was never announced.
            disconnect(false);
            throw e;
        }

        notifyConnectionState();
    }

    /** Implements abstract parent's method */
    public final void disconnect() {
        disconnect(true);
    }

    /**
     * From the read thread it only closes the port, because joining itself would never return;
     * from another thread it closes under the object lock and then joins the read thread, which
     * leaves its loop once it sees port as null.
     */
    private void disconnect(boolean sendNotification) {
        if (Thread.currentThread() != readThread) {
            synchronized (this) {
                closeSerialPort();
            }

            if (readThread != null) {
                try {
                    readThread.join();
                }
                catch (Throwable t) {
                    super.log.warning("[FT1.2 Driver] Thread interrupted while closing the connection",
                            t);
                }
            }
        }
        else {
            closeSerialPort();
        }

        if (sendNotification) {
            notifyConnectionState();
        }
    }

    private void closeSerialPort() {
        // Port is cleared before close so the read loop and isConnected see the disconnect even
        // while close is still running.
        SerialPort thisPort = port;
        if (thisPort != null) {
            port = null;
            thisPort.close();
        }
    }

    /** Implements abstract parent's method */
    public final synchronized boolean isConnected() {
        if (port != null) {
            return true;
        }

        return false;
    }

    /** Implements abstract parent's method */
    public final int getEMIType() {
        return emiType;
    }

    /** Implements abstract parent's method */
    public final synchronized void reset() throws IOException {
        if (port == null) {
            throw new IOException("Not connected");
        }

        super.log.debug("[FT1.2 Driver] Sending RESET message.", null);
        writeRawMessage(REQ_RESET);
        // Counters are reset only after the reset frame is acknowledged, so the following frame
        // goes out with FCB set.
        rxFCB = true;
        txFCB = true;
        rxChecksum = 0;

        super.log.debug("[FT1.2 Driver] Switching to Link Layer.", null);
        writeMessage(REQ_SET_LINK_LAYER);
    }

    /** Implements abstract parent's method */
    protected final synchronized void dataWrite(cEMI frame) throws IOException, InterruptedException {
        if (port == null) {
            throw new IOException("Not connected");
        }

        if (frame == null) {
            return;
        }

        byte[] message;

        // Serializes into the shared buffer; the finally block empties it so a failed write leaves
        // nothing behind for the next frame.
        try {
            frame.write(baos, getEMIType());

            message = baos.toByteArray();
        }
        finally {
            baos.reset();
        }

        writeMessage(message);
    }

    private void writeMessage(byte[] message) throws IOException {
        // Keeps L, which is 1 plus the data length, within one byte: at most 255.
        if (message.length > 254) {
            throw new IllegalArgumentException("message is too long, max length is 254");
        }

        int length = 1 + message.length; // +1 for CTRL byte
        // Layout 0x68, L, L, 0x68, CTRL, data, checksum, 0x16, so the size is L + 6; for example 3
        // data bytes give L = 4 and a 10-byte buffer with data at 5..7, checksum at 8 and end at
        // 9.
        byte[] buffer = new byte[length + 6];

        buffer[0] = buffer[3] = (byte)BYTE_START_VAR_LENGTH;
        buffer[1] = buffer[2] = (byte)length;
        buffer[buffer.length - 1] = (byte)BYTE_END;

        // SND_UDAT request by Data Link Layer
        buffer[4] = (byte)(0x10 | 0x40 | 0x03 | (txFCB ? 0x20 : 0));
        // The control byte is 0x53, or 0x73 with txFCB set; the bit flips once per built frame, so
        // retries in writeRawMessage resend the same FCB.
        txFCB = !txFCB;

        System.arraycopy(message, 0, buffer, 5, message.length);
        // Sums CTRL and data, the L bytes from index 4, modulo 256.
        buffer[buffer.length - 2] = calcChecksum(buffer, 4, length);

        writeRawMessage(buffer);
    }

    private void writeRawMessage(byte[] buffer) throws IOException {
        super.log.debug("[FT1.2 Driver] TX: " + KnxUtil.toHex(buffer), null);

        boolean isConfirmed = false;

        isAckNeeded = true;

        // Writes at i = 0 and again while waitForAck reports no ACK and i <= MAX_RETRIES, four
        // writes at most; a write IOException is only logged and is still followed by a wait.
        for (int i = 0; !isConfirmed && i <= MAX_RETRIES; i++, isConfirmed = waitForAck()) {
            try {
                out.write(buffer);
                out.flush();
            }
            catch (IOException e) {
                super.log.error("Error sending frame: " + KnxUtil.toHex(buffer), e);
            }
        }

        isAckNeeded = false;

        if (!isConfirmed) {
            throw new IOException("frame not confirmed, no ACK received");
        }
    }

    private void writeAck() throws IOException {
        if (port != null) {
            out.write(BYTE_ACK);
            out.flush();
        }
    }

    /**
     * Waits at most ACK_TIMEOUT ms in total, recomputing the remaining time after each wakeup, an
     * interrupt included; returns true only if the flag was cleared with time left, so an ACK at
     * the deadline counts as missed.
     */
    private boolean waitForAck() {
        long timeout = ACK_TIMEOUT;
        long end = Time.getTick() + timeout;

        synchronized (synch) {
            while (timeout > 0 && isAckNeeded) {
                try {
                    synch.wait(timeout);
                }
                catch (InterruptedException e) {
                    // we will check the timeout condition
                }

                timeout = end - Time.getTick();
            }
        }

        if (timeout > 0) {
            return true;
        }

        return false;
    }

    /**
     * Byte sum with wrap-around, e.g. 0x73 + 0xA0 = 0x113 gives 0x13.
     */
    private static byte calcChecksum(byte[] buffer, int offset, int length) {
        byte result = 0;

        for (int i = 0; i < length; i++) {
            result = (byte)(result + buffer[offset + i]);
        }

        return result;
    }

    public void run() {
        while (port != null) {
            try {
                int x;

                // timeout is set in connect()
                x = in.read();

                // -1 means the receive timeout expired; the loop head then rechecks port, so a
                // close ends the thread.
                if (x == -1 || port == null) {
                    continue;
                }

                switch (x) {
                    case BYTE_START_FIXED_LENGTH: {
                        handleFrameFixedLength();
                        break;
                    }

                    case BYTE_ACK: {
                        // An ACK that no writer is waiting for is dropped.
                        if (isAckNeeded) {
                            synchronized (synch) {
                                isAckNeeded = false;
                                synch.notify();
                            }
                        }

                        break;
                    }

                    case BYTE_START_VAR_LENGTH: {
                        handleFrameVarLength();
                        break;
                    }

                    default: {
                        super.log.warning(
                            "[FT1.2 Driver][RX] Ignore unexpected byte: 0x" + Integer.toHexString(x),
                            null);
                    }
                }
            }
            catch (Exception ex) {
                // Exceptions after port was cleared come from the close and end the loop silently;
                // other ones disconnect from this thread, which also ends the loop.
                if (port != null) {
                    super.log.error("[FT1.2 Driver] Unexpected exception in read thread, disconnecting...",
                            ex);
                    disconnect(true);
                }
            }
        }
    }

    private void handleFrameFixedLength() throws IOException {
        // Bytes after the start byte: control, checksum, end.
        byte[] buffer = new byte[3];
        int read = readBuffer(buffer);

        if (read == -1) {
            super.log.warning("[FT1.2 Driver][RX] Cannot receive fixed frame content.", null);
            return;
        }

        if (super.log.getDebug()) {
            byte[] tmp = new byte[read + 1];
            tmp[0] = BYTE_START_FIXED_LENGTH;
            System.arraycopy(buffer, 0, tmp, 1, read);
            super.log.debug("[FT1.2 Driver][RX]" + KnxUtil.toHex(tmp), null);
        }

        if (read != buffer.length) {
            super.log.warning("[FT1.2 Driver][RX] Invalid fixed frame, not enough bytes: " +
                    read, null);
            return;
        }

        // For a one-byte control field the checksum equals the control byte, so this checks both
        // at once.
        if (buffer[0] != buffer[1]) {
            super.log.warning("[FT1.2 Driver][RX] Invalid fixed frame, " +
                "second and third bytes do not match: " + buffer[0] + ", " + buffer[1], null);
            return;
        }

        if ((buffer[2] & 0xff) != BYTE_END) {
            super.log.warning("[FT1.2 Driver][RX] Invalid fixed frame, invalid END byte: " +
                    buffer[2], null);
            return;
        }

        // Valid fixed frames are only acknowledged, never passed to dataReceived.
        writeAck();
    }

    private void handleFrameVarLength() throws IOException {
        // read L byte
        int length = in.read();

        if (length == -1) {
            super.log.warning("[FT1.2 Driver][RX] Cannot receive frame length.", null);
            return;
        }

        // For example L = 4 gives an 8-byte buffer: [0] second L, [1] second start, [2] CTRL,
        // [3..5] data, [6] checksum, [7] end.
        int bufferLength = length + 4; // L, START, CTRL + data (length bytes), CS, END
        byte[] buffer = new byte[bufferLength];
        int read = readBuffer(buffer);

        if (read == -1) {
            super.log.warning("[FT1.2 Driver][RX] Cannot receive frame content.", null);
            return;
        }

        if (super.log.getDebug()) {
            byte[] tmp = new byte[read + 2];
            tmp[0] = BYTE_START_VAR_LENGTH;
            tmp[1] = (byte)length;
            System.arraycopy(buffer, 0, tmp, 2, read);
            super.log.debug("[FT1.2 Driver][RX]" + KnxUtil.toHex(tmp), null);
        }

        if (read != bufferLength) {
            super.log.warning(
                "[FT1.2 Driver][RX] Read bytes does not match expected length, expected " +
                        bufferLength + ", received " + read, null);
            return;
        }

        int secondLength = buffer[0] & 0xff;

        if (secondLength != length) {
            super.log.warning("[FT1.2 Driver][RX] Two LENGTH bytes do not match, " + length +
                " != " + secondLength, null);
            return;
        }

        int start = buffer[1] & 0xff;

        if (BYTE_START_VAR_LENGTH != start) {
            super.log.warning(
                "[FT1.2 Driver][RX] Invalid second START byte: " + start, null);

            return;
        }

        int end = buffer[bufferLength - 1] & 0xff;

        if (BYTE_END != end) {
            super.log.warning("[FT1.2 Driver][RX] Invalid END byte: " + end, null);

            return;
        }

        // Checksum over CTRL and data, the L bytes from index 2.
        byte expChecksum = calcChecksum(buffer, 2, length);

        if (expChecksum != buffer[bufferLength - 2]) {
            super.log.warning("[FT1.2 Driver][RX] Invalid checksum, expected " +
                expChecksum + ", received " + buffer[bufferLength - 2], null);
            return;
        }

        // Together the checks below accept only a control byte of 0xD3, or 0xF3 with FCB set.
        if ((buffer[2] & 0x80) == 0) {
            super.log.warning("[FT1.2 Driver][RX] Control field DIR(BAU to external device) bit not set",
                null);

            return;
        }

        if ((buffer[2] & 0x40) == 0) {
            super.log.warning("[FT1.2 Driver][RX] Control field PRM(request) bit not set",
                null);

            return;
        }

        if ((buffer[2] & 0x10) == 0) {
            super.log.warning("[FT1.2 Driver][RX] Control field FCV bit not set", null);
            return;
        }

        if ((buffer[2] & 0xf) != 0x03) {
            super.log.warning(
                "[FT1.2 Driver][RX] Control field function code is not SEND_UDAT: 0x0" +
                        Integer.toHexString(buffer[2] & 0xf).toUpperCase(), null);
            return;
        }

        // A frame counts as a repeat only if its FCB is unchanged and its checksum equals the last
        // accepted one. Repeats are acknowledged again but not dispatched.
        if (((buffer[2] & 0x20) != (rxFCB ? 0x20 : 0)) && (rxChecksum == expChecksum)) {
            // For example after reset rxFCB is true; a frame with control 0xF3 is accepted and
            // rxFCB becomes false, and the same frame resent still carries 0x20, so with an equal
            // checksum it is only re-acknowledged. A frame with the wrong FCB but a new checksum
            // is accepted.
            super.log.warning(
                "[FT1.2 Driver][RX] Control field FCB bit is not changed, a repeated frame",
                null);
            writeAck();
            return;
        }

        // The ACK goes out before dataReceived runs, so time spent handling the payload does not
        // delay it.
        writeAck();

        rxFCB = !rxFCB;
        rxChecksum = expChecksum;

        // The payload follows CTRL at offset 3 and is L - 1 bytes long, e.g. bytes 3..5 for L = 4;
        // it is not passed on if the port was closed meanwhile.
        if (port != null) {
            // process request
            dataReceived(buffer, 3, length - 1);
        }

        // NAK is not handled
    }

    /**
     * Fills the buffer, sleeping via KnxUtil.sleep(10) whenever bytes are missing and none are
     * available, and gives up after 100 such pauses. Returns the count read, which may be short;
     * if nothing arrived it makes one last read of the whole buffer and returns that result, which
     * callers treat as failure when it is -1.
     */
    private int readBuffer(byte[] buffer) throws IOException {
        int offset = 0;
        int length = buffer.length;
        int total = 0;
        int counter = 0;

        while (length > 0 && counter < 10 * 10) {
            int read = in.read(buffer, offset, length);

            if (read > 0) {
                offset += read;
                length -= read;
                total += read;
            }

            if (length > 0 && in.available() <= 0) {
                KnxUtil.sleep(10);
                counter++;
            }
        }

        return (total == 0 ? in.read(buffer) : total);
    }
}
