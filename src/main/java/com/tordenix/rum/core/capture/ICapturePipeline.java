/*
 * Capture pipelines take items with add, finish them with complete, and report state changes to
 * registered StateListeners; as a ResponseListener, a pipeline also receives config responses.
 */
package com.tordenix.rum.core.capture;

import com.tordenix.rum.android.sdk.model.ResponseListener;

/** A capture pipeline: holds captured items and tells its listeners when it goes idle. */
public interface ICapturePipeline<T> extends ResponseListener {

    enum PipelineState {
        IDLE,
        PROCESSING
    }

    interface StateListener {
        void onStateChanged(PipelineState state);
    }

    void start();

    void stop();

    boolean isRunning();

    boolean hasItems();

    void add(T item);

    void complete(T item);

    void addListener(StateListener listener);

    void removeListener(StateListener listener);

    void notifyStateChanged(PipelineState state);
}
