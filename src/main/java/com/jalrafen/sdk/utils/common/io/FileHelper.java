/*
 * Copies a stream into a file through an 8192-byte buffer, replacing any earlier contents. A
 * finally block closes the file and then the input whether or not the copy failed.
 */
package com.jalrafen.sdk.utils.common.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {

    /**
     * 把输入流全部写入文件（覆盖），并关闭输入流
     */
    public static void copyTo(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
