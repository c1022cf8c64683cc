/*
 * Checks an incoming web event and picks the span name: the data's name, otherwise the view name,
 * failing with a message when neither yields a non-empty string.
 */
package com.tordenix.rum.android.sdk.webviewimpl;

import com.tordenix.rum.android.sdk.event.Outcome;
import com.tordenix.rum.android.sdk.event.Processor;

import android.text.TextUtils;

import java.util.Map;

public class DefaultEventValidator implements Processor {
    @Override
    public Outcome process(Map<String, Object> data, Map<String, String> view) {
        if (data == null) {
            return Outcome.failure("event is null");
        }

        if (view == null) {
            return Outcome.failure( "view is null");
        }

        Object eventName = data.get("name");
        if (eventName == null) {
            // Fall back to the view name when both view id and name are present
            if (TextUtils.isEmpty(view.get("id"))
                    || TextUtils.isEmpty(view.get("name"))) {
                return Outcome.failure( "event name is null");
            }
            // Example: no name in data and a view of {id: "v1", name: "Home"} gives "Home"; the
            // same view without an id fails.
            eventName = view.get("name");
        }

        String name;
        // toString runs inside a try because an arbitrary data value may throw from it.
        try {
            name = eventName.toString();
            if (TextUtils.isEmpty(name)) {
                return Outcome.failure( "event name is empty");
            }
        } catch (Throwable e) {
            return Outcome.failure( "error converting event name to string: " + e.getMessage());
        }

        return Outcome.success(name);
    }
}
