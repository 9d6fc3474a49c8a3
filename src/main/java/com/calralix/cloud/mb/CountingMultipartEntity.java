/*
 * Wraps a multipart upload body so that, when a ProgressCallback is given, every byte written is
 * counted. The percentage of the content length sent so far goes to the callback's internalDone,
 * but only when that whole percent changes.
 */
package com.calralix.cloud.mb;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart body that reports, while it is written, the percentage of its length sent so far.
 */
class CountingMultipartEntity extends MultipartEntity {

    private ProgressCallback callback = null;

    CountingMultipartEntity(HttpMultipartMode mode, ProgressCallback callback) {
        super(mode);
        this.callback = callback;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        // Without a callback the body is written straight through, with no wrapping stream and no
        // counting.
        if (null == callback) {
            super.writeTo(outstream);
            return;
        }
        // The length is read once, before writing. An unknown length is negative, so such a body
        // sends no progress at all.
        final long length = getContentLength();
        super.writeTo(new FilterOutputStream(outstream) {
            private long written = 0;
            // Starting at -1 makes the first counted write always report, even when it rounds to
            // 0%.
            private int reported = -1;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Writing the whole slice to the wrapped stream at once skips FilterOutputStream's
                // byte-by-byte array write, which would also count each byte through write(int).
                out.write(b, off, len);
                count(len);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                count(1);
            }

            private void count(int len) {
                written += len;
                if (length > 0) {
                    // For example, 512 of 2048 bytes gives 0.25 * 100 = 25, so the callback gets
                    // 25.
                    int progress = Math.round((float) written / length * 100.0f);
                    if (progress != reported) {
                        reported = progress;
                        callback.internalDone(Integer.valueOf(progress), null);
                    }
                }
            }
        });
    }
}
