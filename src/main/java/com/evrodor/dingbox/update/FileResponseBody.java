/*
 * Wraps an OkHttp response's body and reports download progress: each read from the source posts a
 * FileLoadEvent on DingBus with the running byte count and the body's content length.
 */
package com.evrodor.dingbox.update;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

public class FileResponseBody extends ResponseBody {

    Response response;

    public FileResponseBody(Response response) {

        this.response = response;
    }


    @Override
    public MediaType contentType() {
        return response.body().contentType();
    }

    @Override
    public long contentLength() {
        return response.body().contentLength();
    }

    @Override
    public BufferedSource source() {
        final BufferedSource buffer = Okio.buffer(new ForwardingSource(response.body().source()) {
            long bytesReaded = 0;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                // At the end of the stream read returns -1, which adds nothing, so the last event
                // repeats the full count: reads of 2048 and 1000 bytes followed by -1 post 2048,
                // 3048 and 3048.
                long bytes = super.read(sink, byteCount);
                // read() returns the number of bytes read, or -1 if this source is exhausted.
                bytesReaded += bytes == -1 ? 0 : bytes;

                FileLoadEvent event = new FileLoadEvent();
                event.setProgress(bytesReaded);
                // OkHttp reports a content length of -1 when the server sends no length.
                event.setTotal(contentLength());

                DingBus.getInstance().post(event);

                return bytes;

            }
        });

        // Each call to source builds a new wrapper with its own counter starting at zero.
        return buffer;
    }


}
