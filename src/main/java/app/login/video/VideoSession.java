/*
 * Holds per-session state as public fields; settings and ticker are volatile, so a write on one
 * thread is seen by others.
 */
package app.login.video;

import java.util.concurrent.ThreadPoolExecutor;

public final class VideoSession extends BaseSession {
    public String tag;
    public String label;
    public volatile config.BuilderState settings;
    public ThreadPoolExecutor executor;
    public callbacks.SessionListener listener;
    public volatile PlaybackTicker ticker;
}
