/*
 * Pass-through input stream that asks its owning connection to report once the body ends, meaning
 * any read that returns -1 or a close. Because report runs only once, reaching the end and then
 * closing still gives a single report.
 */
package com.tordenix.rum.android.sdk.capture;

import java.io.IOException;
import java.io.InputStream;

public class TracedInputStream extends InputStream {

    public final InputStream delegate;
    public final TracedHttpURLConnection tracker;

    public TracedInputStream(InputStream inputStream, TracedHttpURLConnection tracker) {
        this.delegate = inputStream;
        this.tracker = tracker;
    }

    @Override
    public int available() throws IOException {
        return delegate.available();
    }

    @Override
    public void close() throws IOException {
        // Reports before closing the delegate, so the resource is sent even if delegate.close
        // throws.
        tracker.report();
        delegate.close();
    }

    @Override
    public void mark(int readLimit) {
        delegate.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        return delegate.markSupported();
    }

    @Override
    public int read() throws IOException {
        int b = delegate.read();
        // -1 marks the end of the stream; data reads do not report.
        if (b == -1) {
            tracker.report();
        }
        return b;
    }

    @Override
    public void reset() throws IOException {
        delegate.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        // skip does not check for the end, so skipping to the end does not report; a later read or
        // close will.
        return delegate.skip(byteCount);
    }


    @Override
    public int read(byte[] buffer) throws IOException {
        int result = delegate.read(buffer);
        if (result == -1) {
            tracker.report();
        }
        return result;
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
        int result = delegate.read(buffer, off, len);
        if (result == -1) {
            tracker.report();
        }
        return result;
    }

}
