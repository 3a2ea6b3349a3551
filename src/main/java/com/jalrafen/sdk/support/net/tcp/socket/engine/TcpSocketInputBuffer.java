/*
 * Buffers bytes read from a socket's input stream and serves them through HttpCore's
 * SessionInputBuffer interface as single bytes, byte ranges, or CR/LF-terminated lines decoded in
 * the configured charset. State is one byte array plus a read position (bufferpos) and a fill end
 * (bufferlen). fillBuffer moves unread bytes to the front and appends one stream read, and every
 * reader then consumes from bufferpos. isDataAvailable waits for data under a temporary socket
 * timeout. getBuffer, getBufferlen and reset let a caller take a whole chunk and then start over
 * with a fresh array.
 */
package com.jalrafen.sdk.support.net.tcp.socket.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Socket;

import org.apache.http.impl.io.HttpTransportMetricsImpl;
import org.apache.http.io.HttpTransportMetrics;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.CharArrayBuffer;

public class TcpSocketInputBuffer implements SessionInputBuffer {

    /**
     * Resolved once by reflection when the class loads; null if the class cannot be found.
     */
    private static final Class SOCKET_TIMEOUT_CLASS = SocketTimeoutExceptionClass();

    private static Class SocketTimeoutExceptionClass() {
        Class socketTimeOut = null;
        try {
            socketTimeOut = Class.forName("java.net.SocketTimeoutException");
        } catch (ClassNotFoundException e) {

        }
        return socketTimeOut;
    }


    /**
     * When the class could not be resolved, every InterruptedIOException is treated as a timeout.
     */
    private static boolean isSocketTimeoutException(InterruptedIOException e) {
        if (SOCKET_TIMEOUT_CLASS != null) {
            return SOCKET_TIMEOUT_CLASS.isInstance(e);
        }
        return true;
    }

    private final Socket socket;

    private InputStream instream;

    private ByteArrayBuffer linebuffer = null;

    private byte[] buffer;

    private int bufferpos;

    private int bufferlen;

    private String charset = HTTP.US_ASCII;

    private boolean ascii = true;

    private int maxLineLen = -1;

    private HttpTransportMetricsImpl metrics;

    private int inputBufferSize = 0;

    /**
     * Creates new instance of SocketInputBuffer.
     *
     * @param socket     the socket endpoint
     * @throws IOException in case of an I/O error.
     */
    public TcpSocketInputBuffer(
            final Socket socket,
            int buffersize,
            String charSet,
            int maxLineLenHttpParams) throws IOException {
        super();
        if (socket == null) {
            throw new IllegalArgumentException("Socket may not be null");
        }
        this.socket = socket;

        // A negative size falls back to the socket's receive buffer size, and anything under 1024
        // is raised to 1024; for example, 512 becomes 1024 and 32768 stays 32768.
        int n = buffersize;
        if (n < 0) {
            n = socket.getReceiveBufferSize();
        }
        if (n < 1024) {
            n = 1024;
        }
        init(socket.getInputStream(), n, charSet, maxLineLenHttpParams);
    }

    /**
     * Checks, whether there is any data available in this session buffer.
     * Waits at most the given timeout for new data.
     *
     * @return <code>true</code> if there is some data
     * in this session buffer, <code>false</code> otherwise.
     */
    public boolean isDataAvailable(int timeout) throws IOException {
        // Already-buffered bytes count at once, without touching the socket.
        boolean result = hasBufferedData();
        if (!result) {
            // The socket's timeout is swapped only for this one read and restored in the finally,
            // even when the read throws.
            int oldtimeout = this.socket.getSoTimeout();
            try {
                socket.setSoTimeout(timeout);
                if(fillBuffer() == -1){
                    // End of stream becomes an exception instead of false, so a caller can tell a
                    // closed peer from a timeout.
                    throw new IOException("readData return -1");
                }
                result = hasBufferedData();
            } catch (InterruptedIOException e) {
                // A timeout leaves result false; any other interrupted I/O is rethrown.
                if (!isSocketTimeoutException(e)) {
                    throw e;
                }
            } finally {
                this.socket.setSoTimeout(oldtimeout);
            }
        }
        return result;
    }

    /**
     * Allocates a new array instead of clearing the old one, so an array already returned by
     * getBuffer keeps its contents.
     */
    public void reset() {
        if (buffer != null) {
            buffer = new byte[inputBufferSize];
        }
        this.bufferpos = 0;
        this.bufferlen = 0;
        if (linebuffer != null) {
            linebuffer.clear();
        }
    }

    /**
     * Initializes the input session buffer.
     *
     * @param instream   input stream.
     * @param buffersize buffer size.
     */
    protected void init(final InputStream instream, int buffersize,
                        String charset, int maxLineLenHttpParams) {
        if (instream == null) {
            throw new IllegalArgumentException("Input stream may not be null");
        }
        // Zero and negative sizes are rejected here; the constructor already raises them to at
        // least 1024.
        if (buffersize <= 0) {
            throw new IllegalArgumentException("Buffer size may not be negative or zero");
        }
        this.instream = instream;
        inputBufferSize = buffersize;
        this.buffer = new byte[inputBufferSize];
        this.bufferpos = 0;
        this.bufferlen = 0;
        this.linebuffer = new ByteArrayBuffer(buffersize);
        this.charset = charset;
        // US-ASCII and ASCII lines are appended byte by byte as chars; any other charset goes
        // through new String decoding.
        this.ascii = this.charset.equalsIgnoreCase(HTTP.US_ASCII)
                || this.charset.equalsIgnoreCase("ASCII");
        this.maxLineLen = maxLineLenHttpParams;

        this.metrics = new HttpTransportMetricsImpl();
    }

    /**
     * Returns the count from one stream read, or -1 at end of stream. For example, bufferpos 10
     * and bufferlen 30 move the 20 unread bytes to indexes 0 to 19, set bufferpos 0 and bufferlen
     * 20, then read into index 20 onward. With the array full, the read length is 0, and the
     * stream returns 0.
     */
    protected int fillBuffer() throws IOException {
        // compact the buffer if necessary
        if (this.bufferpos > 0) {
            int len = this.bufferlen - this.bufferpos;
            if (len > 0) {
                System.arraycopy(this.buffer, this.bufferpos, this.buffer, 0, len);
            }
            this.bufferpos = 0;
            this.bufferlen = len;
        }
        int l;
        int off = this.bufferlen;
        int len = this.buffer.length - off;
        l = this.instream.read(this.buffer, off, len);
        // At end of stream, bufferlen and the metrics stay unchanged.
        if (l == -1) {
            l = -1;
        } else {
            this.bufferlen = off + l;
            this.metrics.incrementBytesTransferred(l);
        }
        return l;
    }

    protected boolean hasBufferedData() {
        return this.bufferpos < this.bufferlen;
    }

    /**
     * Blocks through fillBuffer until a byte is buffered or the stream ends, which returns -1.
     */
    public int read() throws IOException {
        int noRead = -1;
        while (!hasBufferedData()) {
            noRead = fillBuffer();
            if (noRead == -1) {
                return -1;
            }
        }
        int len = 0;
        // The 0xff mask returns 0 to 255 instead of a sign-extended negative byte.
        len = this.buffer[this.bufferpos++] & 0xff;
        return len;
    }

    /**
     * Copies at most what is already buffered, so it may return fewer than len bytes even before
     * end of stream; a null array returns 0.
     */
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (b == null) {
            return 0;
        }
        int noRead = -1;
        while (!hasBufferedData()) {
            noRead = fillBuffer();
            if (noRead == -1) {
                return noRead;
            }
        }
        int chunk = this.bufferlen - this.bufferpos;
        if (chunk > len) {
            chunk = len;
        }
        System.arraycopy(this.buffer, this.bufferpos, b, off, chunk);
        this.bufferpos += chunk;
        return chunk;
    }

    public int read(final byte[] b) throws IOException {
        if (b == null) {
            return 0;
        }
        return read(b, 0, b.length);
    }

    /**
     * Only unread bytes, from bufferpos to bufferlen, are searched.
     */
    private int locateLF() {
        for (int i = this.bufferpos; i < this.bufferlen; i++) {
            if (this.buffer[i] == HTTP.LF) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads a complete line of characters up to a line delimiter from this
     * session buffer. The line delimiter is not included into the buffer.
     * Note that this method can potentially block if the underlying input
     * stream is not capable of producing a sequence CR-LF, LF or EOF
     * signaling the end of the line.
     *
     * @param charbuffer the target buffer
     * @return number of bytes in the buffer or <code>-1</code>
     * if the end of stream has been reached.
     * @throws IOException in case of an I/O error.
     */
    public int readLine(final CharArrayBuffer charbuffer) throws IOException {
        // Fast path: an LF found with nothing accumulated means the whole line is in the buffer.
        // Otherwise unread bytes are moved into linebuffer and the buffer is refilled until an LF
        // or end of stream.
        if (charbuffer == null) {
            throw new IllegalArgumentException("Char array buffer may not be null");
        }
        int noRead = 0;
        boolean retry = true;
        this.linebuffer.clear();
        while (retry) {
            int i = locateLF();
            if (i != -1) {
                if (this.linebuffer.isEmpty()) {
                    return lineFromReadBuffer(charbuffer, i);
                }
                retry = false;
                // Includes the LF itself, which lineFromLineBuffer strips later.
                int len = i + 1 - this.bufferpos;
                this.linebuffer.append(this.buffer, this.bufferpos, len);
                this.bufferpos = i + 1;
            } else {
                if (hasBufferedData()) {
                    int len = this.bufferlen - this.bufferpos;
                    this.linebuffer.append(this.buffer, this.bufferpos, len);
                    this.bufferpos = this.bufferlen;
                }
                noRead = fillBuffer();
                if (noRead == -1) {
                    retry = false;
                }
            }

            // Checked on every pass against the bytes gathered so far, LF included; a limit of
            // zero or less disables the check, and the engine passes -1.
            if (this.maxLineLen > 0 &&
                    (this.linebuffer.length() >= this.maxLineLen)) {
                throw new IOException("Maximum line length limit exceeded");
            }
        }
        // End of stream with nothing gathered returns -1; a last line with no LF is still returned
        // as a line.
        if (noRead == -1 && this.linebuffer.isEmpty()) {
            // indicate the end of stream
            return -1;
        }
        return lineFromLineBuffer(charbuffer);
    }

    /**
     * Strips one trailing LF, then one CR; for example, "abc\r\n" (5 bytes) becomes "abc" and
     * returns 3.
     */
    private int lineFromLineBuffer(final CharArrayBuffer charbuffer)
            throws IOException {
        int len = this.linebuffer.length();
        if (len > 0) {
            if (this.linebuffer.byteAt(len - 1) == HTTP.LF) {
                len--;
                this.linebuffer.setLength(len);
            }
            if (len > 0) {
                if (this.linebuffer.byteAt(len - 1) == HTTP.CR) {
                    len--;
                    this.linebuffer.setLength(len);
                }
            }
        }
        len = this.linebuffer.length();
        if (this.ascii) {
            charbuffer.append(this.linebuffer, 0, len);
        } else {
            String s = new String(this.linebuffer.buffer(), 0, len, this.charset);
            charbuffer.append(s);
        }
        return len;
    }

    /**
     * position is the LF index. For example, with bufferpos 4, a CR at 8 and the LF at 9,
     * bufferpos becomes 10 and the line is the 4 bytes 4 to 7.
     */
    private int lineFromReadBuffer(final CharArrayBuffer charbuffer, int position)
            throws IOException {
        int off = this.bufferpos;
        int i = position;
        this.bufferpos = i + 1;
        // The i > off test keeps an empty line that starts at the LF from looking before
        // bufferpos.
        if (i > off && this.buffer[i - 1] == HTTP.CR) {
            // skip CR if found
            i--;
        }
        int len = i - off;
        if (this.ascii) {
            charbuffer.append(this.buffer, off, len);
        } else {
            String s = new String(this.buffer, off, len, this.charset);
            charbuffer.append(s);
        }
        return len;
    }

    public String readLine() throws IOException {
        CharArrayBuffer charbuffer = new CharArrayBuffer(64);
        int l = readLine(charbuffer);
        // null signals end of stream, while an empty line returns an empty string.
        if (l != -1) {
            return charbuffer.toString();
        } else {
            return null;
        }
    }

    public HttpTransportMetrics getMetrics() {
        return this.metrics;
    }

    /**
     * Returns the live array, not a copy, so the next fill overwrites it unless reset runs first.
     */
    public byte[] getBuffer() {
        return buffer;
    }

    public int getBufferpos() {
        return bufferpos;
    }

    public int getBufferlen() {
        return bufferlen;
    }
}
