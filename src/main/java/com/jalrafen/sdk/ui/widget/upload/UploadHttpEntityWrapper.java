/*
 * Decorates an HTTP entity so the bytes written during upload are reported to an UploadListener.
 * writeTo wraps the target stream in a counting filter and lets the wrapped entity write through
 * it. Each write adds to a running total and calls onProgress with that cumulative count.
 */
package com.jalrafen.sdk.ui.widget.upload;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public class UploadHttpEntityWrapper extends HttpEntityWrapper {
    private UploadListener mUploadListener = null;

    public UploadHttpEntityWrapper(HttpEntity wrapped, UploadListener listen) {
        super(wrapped);
        mUploadListener = listen;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // An already-counting stream is reused so nested wrappers do not count the same bytes
        // twice.
        wrappedEntity
                .writeTo(out instanceof UploadFilterOutputStream ? out
                        : new UploadFilterOutputStream(out, mUploadListener));
    }

    private static class UploadFilterOutputStream extends FilterOutputStream {
        private UploadListener mFUploadListener = null;
        private long mLen = 0;

        public UploadFilterOutputStream(OutputStream out, UploadListener listen) {
            super(out);
            mFUploadListener = listen;
            mLen = 0;
        }

        @Override
        public void write(byte[] buffer, int offset, int length)
                throws IOException {
            // Writes the block straight to the underlying stream instead of FilterOutputStream's
            // byte-by-byte default, then reports the running total; e.g. blocks of 4096 and 1000
            // report 4096 then 5096.
            out.write(buffer, offset, length);
            mLen += length;
            mFUploadListener.onProgress(mLen);

        }

        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            mLen += 1;
            mFUploadListener.onProgress(mLen);
        }

        @Override
        public void write(byte[] buffer) throws IOException {
            out.write(buffer);
            if (buffer != null && buffer.length > 0) {
                mLen += buffer.length;
                mFUploadListener.onProgress(mLen);
            }

        }
    }

}
