/*
 * Turns a batch of OpenTelemetry spans into one JSON payload and posts it over HTTP, as a
 * SpanExporter. export takes the batch-level app, device, os, workspace, user, net and properties
 * fields from the first span through addEnvironmentAttributes. It then turns each span into an
 * event object through buildSpanJson, which adds the common fields and then dispatches on the
 * span's event_type attribute to one type-specific add method. Every mapping walks the span's
 * attribute keys, matches them case-insensitively against fixed names and copies matched values
 * under shortened JSON keys. The endpoint URL and extra headers are static fields set through
 * instance methods, so every instance shares them.
 */
package com.tordenix.rum.android.sdk.exporter2;

import com.tordenix.rum.android.sdk.json.JsonUtil;
import com.tordenix.rum.android.sdk.json.JsonObject;

import io.opentelemetry.sdk.trace.data.SpanData;

import io.opentelemetry.sdk.trace.export.SpanExporter;

import io.opentelemetry.api.common.AttributeKey;

import io.opentelemetry.sdk.common.CompletableResultCode;

import com.tordenix.rum.android.sdk.log.Logger;

import android.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Holds no per-instance state: an export needs only the spans and the two static fields, so
 * instances made by create() or by the constructor behave the same.
 */
public class HttpSpanExporter implements SpanExporter {
    public static final String LOG_TAG = "HttpSpanExporter";
    /**
     * Read on each export and passed unchanged to HttpUtils.postWithRetry; it stays null until
     * setEndpointUrl is called on some instance.
     */
    public static String endpointUrl;
    /**
     * Shared by every instance: addHeader writes into it and export passes it to postWithRetry on
     * each call, so a header added later applies to later exports of all instances.
     */
    public static Map<String, String> customHeaders = new HashMap<>();

    /**
     * Returns a fresh instance on each call, but every instance sends to the same shared endpoint
     * and headers.
     */
    public static HttpSpanExporter create() {
        return new HttpSpanExporter();
    }

    /**
     * Returns CompletableResultCode.ofSuccess() on success or an empty batch, and ofFailure() when
     * the payload cannot be built or the post fails.
     */
    @Override
    public CompletableResultCode export(Collection<SpanData> spans) {
        // spans.size() is called before any check and outside the try block, so a null collection
        // throws here instead of returning a failure code.
        Logger.debug(LOG_TAG, "export events  " + spans.size());

        // An empty batch skips building and posting and falls through to the success return.
        if (spans.size() > 0) {
            JsonObject spanJSONObject = new JsonObject();
            // Payload building, up to and including the events list, sits in one try block, so a
            // span that throws stops the batch before anything is posted.
            try {
                Iterator<SpanData> items = spans.iterator();
                // next() cannot fail because the batch is non-empty here. Only this first span's
                // resource and attributes feed the batch-level fields; resource values on later
                // spans in the same batch are never read.
                SpanData event = items.next();
                addEnvironmentAttributes(event, spanJSONObject);
                java.util.ArrayList<Object> eventArray = new java.util.ArrayList<>();

                // Iterates the whole collection again, so the first span also becomes an event;
                // events keep the collection's iteration order.
                for (final SpanData span : spans) {
                    JsonObject jsonObject = buildSpanJson(span, spanJSONObject);
                    eventArray.add(jsonObject);
                }

                // The argument string, including the fully serialized event list, is built on
                // every export before Logger.debug is entered.
                Logger.debug(LOG_TAG, "export events jsonObject " + JsonUtil.toJson(eventArray));
                // Added after the batch-level fields, so the top level ends up with app, user,
                // device, os, net, properties, _v, workspace when present, and events.
                spanJSONObject.put("events", eventArray);
                Logger.debug(LOG_TAG, "export spanJSONObject jsonObject " + JsonUtil.toJson(spanJSONObject));
            } catch (Exception e) {
                final String stackTrace = Log.getStackTraceString(e);
                Logger.error(LOG_TAG, "export Exception " + e.getMessage() + ", StackTrace:" + stackTrace);
                return CompletableResultCode.ofFailure();
            }
            // Runs outside the try block, so only its boolean result is turned into a failure code
            // here; anything it throws leaves export uncaught.
            boolean isSuccessful = HttpUtils.postWithRetry(endpointUrl, customHeaders, spanJSONObject);
            if (!isSuccessful) {
                return CompletableResultCode.ofFailure();
            }
        }
        // Reached after a successful post and also for an empty batch, where no request was made.
        Logger.debug(LOG_TAG, "export success");
        return CompletableResultCode.ofSuccess();
    }

    /**
     * Writes the common fields first, then event_type, then the type-specific fields. The type
     * match ignores case, so "View" and "view" take the same branch. A type that matches no
     * branch, such as the "unknown" default, yields an event with only the common fields and
     * event_type. Only JsonParseException is caught here; other exceptions reach export.
     */
    public final JsonObject buildSpanJson(SpanData span, JsonObject jsonObject) {
        JsonObject currentObject = new JsonObject();
        String type = getEventType(span);
        addCommonAttributes(span, currentObject);
        if (type == null) {
            return currentObject;
        }
        try {
            // The value comes from getEventType, so a span without the attribute is sent with
            // event_type "unknown".
            currentObject.put("event_type", type);
            if (type.equalsIgnoreCase("exception")) {
                addExceptionAttributes(span, currentObject);
            } else if (type.equalsIgnoreCase("view")) {
                addViewAttributes(span, currentObject);
            } else if (type.equalsIgnoreCase("action")) {
                addActionAttributes(span, currentObject);
            } else if (type.equalsIgnoreCase("resource")) {
                addResourceAttributes(span, currentObject);
            } else if (type.equalsIgnoreCase("longTask")) {
                addLongTaskAttributes(span, currentObject);
            } else if (type.equalsIgnoreCase("custom")) {
                addCustomAttributes(span, currentObject);
            } else if (type.equalsIgnoreCase("application")) {
                addApplicationAttributes(span, currentObject);
            }

        } catch (com.google.gson.JsonParseException e) {
            // The event is still returned and added to the batch, holding whatever fields were
            // written before the failure.
            Logger.error(LOG_TAG, "export getAttributesForOneSpan JSONException " + e.getMessage());
        }

        return currentObject;
    }

    /**
     * Scans every attribute key and keeps the last one equal to event_type ignoring case, so if
     * both "event_type" and "EVENT_TYPE" exist, the later one in the map's iteration order wins.
     * The value goes through toString, so a long 3 becomes "3". With no match it returns
     * "unknown"; a matched key with a null value throws at toString.
     */
    public final String getEventType(SpanData span) {
        final String[] event_type = new String[1];
        for (AttributeKey<?> attr : span.getAttributes().asMap().keySet()) {
            if (attr.getKey().equalsIgnoreCase("event_type")) {
                event_type[0] = span.getAttributes().get(attr).toString();
            }
        }
        String type = event_type[0];
        if (type == null) {
            type = "unknown";
        }
        return type;
    }

    /**
     * Fills the per-event common fields. timestamp, event_id and times go straight onto the event,
     * while session, net, user and properties are gathered into nested objects first. Values are
     * copied as the attributes hold them, except user.tags and properties, which are parsed from
     * JSON text. Keys that match none of the names are ignored.
     */
    public final void addCommonAttributes(SpanData span, JsonObject currentObject) {

        JsonObject sessionObject = new JsonObject();
        JsonObject netObject = new JsonObject();
        JsonObject userObject = new JsonObject();
        JsonObject propertiesObject = new JsonObject();
        try {
            for (AttributeKey<?> attr : span.getAttributes().asMap().keySet()) {
                if (attr.getKey().equalsIgnoreCase("session.id")) {
                    sessionObject.put("id", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("timestamp")) {
                    currentObject.put("timestamp", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("net.ip")) {
                    netObject.put("ip", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("net.model")) {
                    netObject.put("model", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("user.id")) {
                    userObject.put("id", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("user.name")) {
                    userObject.put("name", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("user.tags")) {
                    Object value = span.getAttributes().get(attr);
                    // Tags are flattened into one string of key=value pairs joined by "#", in the
                    // map's iteration order. A map holding a→1 and b→x gives "a=1#b=x". A null
                    // attribute, or a null result from JsonUtil.fromJson, gives "".
                    String tags = "";
                    if (value != null) {
                        // The value's string form is parsed as JSON into a Map; the cast is
                        // unchecked, so entries keep whatever types the parser produced and are
                        // joined in through string concatenation.
                        Map<String, Object> map = (Map<String, Object>) JsonUtil.fromJson(Map.class, value.toString());
                        if (map != null) {
                            boolean first = true;
                            for (Object k : map.keySet()) {
                                if (!first) {
                                    tags = tags + "#";
                                }
                                tags = tags + k.toString() + "=" + map.get(k);
                                first = false;
                            }
                        }
                    }
                    userObject.put("tags", tags);
                } else if (attr.getKey().equalsIgnoreCase("properties")) {
                    // Unlike user.tags, a null value is not checked here. toString then throws
                    // NullPointerException, which the JsonParseException catch does not handle, so
                    // the exception propagates to export and fails the batch.
                    Map<String, Object> map = (Map<String, Object>) JsonUtil.fromJson(Map.class, span.getAttributes().get(attr).toString());
                    // Each top-level entry of the parsed map becomes one field of the properties
                    // object, handed to put as the parser returned it rather than flattened; a
                    // null parse result leaves properties empty.
                    if (map != null) {
                        for (Object k : map.keySet()) {
                            propertiesObject.put(k.toString(), map.get(k));
                        }
                    }
                } else if (attr.getKey().equalsIgnoreCase("event_id")) {
                    currentObject.put("event_id", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("times")) {
                    currentObject.put("times", span.getAttributes().get(attr));
                }
            }
            // These four objects are attached even when empty, so every event has the same shape.
            // If JsonParseException is raised inside the loop, these lines are skipped. In that
            // case none of the four is attached, while the fields already written straight to
            // currentObject remain.
            currentObject.put("session", sessionObject);
            currentObject.put("net", netObject);
            currentObject.put("user", userObject);
            currentObject.put("properties", propertiesObject);
        } catch (com.google.gson.JsonParseException e) {
            Logger.error(LOG_TAG, "export getCommonAttributes JSONException " + e.getMessage());
        }
    }

    /**
     * Copies the exception.* attributes onto the event with the prefix dropped, so exception.stack
     * becomes stack, and gathers view.id and view.name into a nested view object. The view object
     * is attached after the loop even when empty. A JsonParseException during the loop leaves view
     * off, while the fields already copied stay.
     */
    public final void addExceptionAttributes(SpanData span, JsonObject currentObject) {
        JsonObject view = new JsonObject();
        try {
            for (AttributeKey<?> attr : span.getAttributes().asMap().keySet()) {
                if (attr.getKey().equalsIgnoreCase("exception.binary_images")) {
                    currentObject.put("binary_images", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("exception.escaped")) {
                    currentObject.put("escaped", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("exception.type")) {
                    currentObject.put("type", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("exception.subtype")) {
                    currentObject.put("subtype", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("exception.name")) {
                    currentObject.put("name", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("exception.caused_by")) {
                    currentObject.put("caused_by", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("exception.stack")) {
                    currentObject.put("stack", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("exception.snapshots")) {
                    currentObject.put("snapshots", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("exception.thread_id")) {
                    currentObject.put("thread_id", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("exception.line")) {
                    currentObject.put("line", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("exception.column")) {
                    currentObject.put("column", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("exception.file")) {
                    currentObject.put("file", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("exception.source")) {
                    currentObject.put("source", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("exception.message")) {
                    currentObject.put("message", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("view.id")) {
                    view.put("id", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("view.name")) {
                    view.put("name", span.getAttributes().get(attr));
                }

            }
            currentObject.put("view", view);
        } catch (com.google.gson.JsonParseException e) {
            Logger.error(LOG_TAG, "export getAttributesForException JSONException " + e.getMessage());
        }
    }

    /**
     * Follows the pattern of addExceptionAttributes for action spans: action.* keys lose their
     * prefix, and view.id and view.name go into the nested view object, which is attached even
     * when empty.
     */
    public final void addActionAttributes(SpanData span, JsonObject currentObject) {
        JsonObject view = new JsonObject();
        try {
            for (AttributeKey<?> attr : span.getAttributes().asMap().keySet()) {
                if (attr.getKey().equalsIgnoreCase("action.type")) {
                    currentObject.put("type", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("action.name")) {
                    currentObject.put("name", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("action.method_info")) {
                    currentObject.put("method_info", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("action.target_name")) {
                    currentObject.put("target_name", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("action.is_custom")) {
                    currentObject.put("is_custom", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("action.duration")) {
                    currentObject.put("duration", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("action.snapshots")) {
                    currentObject.put("snapshots", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("view.id")) {
                    view.put("id", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("view.name")) {
                    view.put("name", span.getAttributes().get(attr));
                }

            }
            currentObject.put("view", view);
        } catch (com.google.gson.JsonParseException e) {
            Logger.error(LOG_TAG, "export getAttributesForException JSONException " + e.getMessage());
        }
    }

    /**
     * view.id and view.name go into the nested view object, while the other view.* keys are
     * flattened onto the event with the prefix dropped. view.load.event becomes load_event, with
     * its inner dot turned into an underscore. view.type becomes type and view.view_type becomes
     * view_type, so both can appear on one event.
     */
    public final void addViewAttributes(SpanData span, JsonObject currentObject) {
        JsonObject view = new JsonObject();
        try {
            for (AttributeKey<?> attr : span.getAttributes().asMap().keySet()) {
                if (attr.getKey().equalsIgnoreCase("view.id")) {
                    view.put("id", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("view.name")) {
                    view.put("name", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("view.view_type")) {
                    currentObject.put("view_type", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("view.type")) {
                    currentObject.put("type", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("view.load.event")) {
                    currentObject.put("load_event", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("view.time_spent")) {
                    currentObject.put("time_spent", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("view.url")) {
                    currentObject.put("url", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("view.referrer")) {
                    currentObject.put("referrer", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("view.loading_type")) {
                    currentObject.put("loading_type", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("view.first_contentful_paint")) {
                    currentObject.put("first_contentful_paint", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("view.first_paint")) {
                    currentObject.put("first_paint", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("view.first_input_delay")) {
                    currentObject.put("first_input_delay", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("view.cumulative_layout_shift")) {
                    currentObject.put("cumulative_layout_shift", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("view.dom_interactive")) {
                    currentObject.put("dom_interactive", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("view.dom_content_loaded")) {
                    currentObject.put("dom_content_loaded", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("view.dom_complete")) {
                    currentObject.put("dom_complete", span.getAttributes().get(attr));
                }

            }
            currentObject.put("view", view);
        } catch (com.google.gson.JsonParseException e) {
            Logger.error(LOG_TAG, "export getAttributesForView JSONException " + e.getMessage());
        }
    }

    /**
     * Most resource.* keys are copied with the prefix dropped, but the output names are literal
     * and a consumer must match them exactly. For example, resource.redirect_duration is sent as
     * redirect.duration, resource.first_byte.duration as first_byte.duration, and
     * resource.conntect_duration as connect_duration.
     */
    public final void addResourceAttributes(SpanData span, JsonObject currentObject) {
        JsonObject trace_data = new JsonObject();
        JsonObject view = new JsonObject();
        try {
            for (AttributeKey<?> attr : span.getAttributes().asMap().keySet()) {
                if (attr.getKey().equalsIgnoreCase("resource.url")) {
                    currentObject.put("url", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("resource.name")) {
                    currentObject.put("name", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("resource.provider_domain")) {
                    currentObject.put("provider_domain", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("resource.method")) {
                    currentObject.put("method", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("resource.message")) {
                    currentObject.put("message", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("resource.status_code")) {
                    currentObject.put("status_code", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("resource.type")) {
                    currentObject.put("type", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("resource.timing_data")) {
                    currentObject.put("timing_data", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("resource.success")) {
                    currentObject.put("success", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("resource.duration")) {
                    currentObject.put("duration", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("resource.size")) {
                    currentObject.put("size", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("resource.dns_duration")) {
                    currentObject.put("dns_duration", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("resource.conntect_duration")) {
                    currentObject.put("connect_duration", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("resource.ssl_duration")) {
                    currentObject.put("ssl_duration", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("resource.redirect_duration")) {
                    currentObject.put("redirect.duration", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("resource.download_duration")) {
                    currentObject.put("download_duration", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("resource.first_byte.duration")) {
                    currentObject.put("first_byte.duration", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("resource.trace_id")) {
                    currentObject.put("trace_id", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("resource.request.trace.header")) {
                    // Header attributes hold JSON text that JsonUtil.parse turns into an object; a
                    // null value keeps the empty object, so requestHeaders is still present in
                    // trace_data.
                    Object value = span.getAttributes().get(attr);
                    JsonObject data = new JsonObject();
                    if (value != null) {
                        data = JsonUtil.parse(value.toString());
                    }
                    trace_data.put("requestHeaders", data);
                } else if (attr.getKey().equalsIgnoreCase("resource.response.trace.header")) {
                    // Mirrors the request-header branch, storing the result as responseHeaders.
                    Object value = span.getAttributes().get(attr);
                    JsonObject data = new JsonObject();
                    if (value != null) {
                        data = JsonUtil.parse(value.toString());
                    }
                    trace_data.put("responseHeaders", data);
                } else if (attr.getKey().equalsIgnoreCase("view.id")) {
                    view.put("id", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("view.name")) {
                    view.put("name", span.getAttributes().get(attr));
                }
            }
            // trace_data is attached only when at least one header attribute was seen, while view
            // is always attached. For example, a span that carries only resource.url gets a view
            // key but no trace_data key.
            if (!trace_data.isEmpty()) {
                currentObject.put("trace_data", trace_data);
            }
            currentObject.put("view", view);
        } catch (com.google.gson.JsonParseException e) {
            Logger.error(LOG_TAG, "export getAttributesForResource JSONException " + e.getMessage());
        }
    }

    /**
     * Long-task spans follow the same pattern: longTask.* keys are flattened with the prefix
     * dropped, so longTask.stack becomes stack, and the view pair goes into the nested view
     * object.
     */
    public final void addLongTaskAttributes(SpanData span, JsonObject currentObject) {
        JsonObject view = new JsonObject();
        try {
            for (AttributeKey<?> attr : span.getAttributes().asMap().keySet()) {
                if (attr.getKey().equalsIgnoreCase("longTask.binary_images")) {
                    currentObject.put("binary_images", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("longTask.stack")) {
                    currentObject.put("stack", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("longTask.source")) {
                    currentObject.put("source", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("longTask.type")) {
                    currentObject.put("type", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("longTask.message")) {
                    currentObject.put("message", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("longTask.snapshots")) {
                    currentObject.put("snapshots", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("view.name")) {
                    view.put("name", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("view.id")) {
                    view.put("id", span.getAttributes().get(attr));
                }
            }
            currentObject.put("view", view);
        } catch (com.google.gson.JsonParseException e) {
            Logger.error(LOG_TAG, "export getAttributesForLongTask JSONException " + e.getMessage());
        }
    }

    /**
     * custom.properties is copied as the raw attribute value rather than parsed as JSON like the
     * common properties attribute. It is written under the same properties key that
     * addCommonAttributes already set on this event.
     */
    public final void addCustomAttributes(SpanData span, JsonObject currentObject) {
        JsonObject view = new JsonObject();
        try {
            for (AttributeKey<?> attr : span.getAttributes().asMap().keySet()) {

                if (attr.getKey().equalsIgnoreCase("custom.type")) {
                    currentObject.put("type", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("custom.name")) {
                    currentObject.put("name", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("custom.value")) {
                    currentObject.put("value", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("custom.group")) {
                    currentObject.put("group", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("custom.snapshots")) {
                    currentObject.put("snapshots", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("custom.parent_type")) {
                    currentObject.put("parent_type", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("custom.properties")) {
                    currentObject.put("properties", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("custom.log_level")) {
                    currentObject.put("log_level", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("custom.log_content")) {
                    currentObject.put("log_content", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("view.id")) {
                    view.put("id", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("view.name")) {
                    view.put("name", span.getAttributes().get(attr));
                }
            }

            currentObject.put("view", view);
        } catch (com.google.gson.JsonParseException e) {
            Logger.error(LOG_TAG, "export getAttributesForCustom JSONException " + e.getMessage());
        }
    }

    /**
     * Maps only two keys, application.start to state and application.duration to duration, and
     * adds no view object, unlike the other event types.
     */
    public final void addApplicationAttributes(SpanData span, JsonObject currentObject) {
        try {
            for (AttributeKey<?> attr : span.getAttributes().asMap().keySet()) {
                if (attr.getKey().equalsIgnoreCase("application.start")) {
                    currentObject.put("state", span.getAttributes().get(attr));
                } else if (attr.getKey().equalsIgnoreCase("application.duration")) {
                    currentObject.put("duration", span.getAttributes().get(attr));
                }
            }
        } catch (com.google.gson.JsonParseException e) {
            Logger.error(LOG_TAG, "export getAttributesForApplication JSONException " + e.getMessage());
        }
    }

    /**
     * Builds the batch-level fields from one span. app, device, os, workspace and `_v` come from
     * its environment entries, and user, net and properties come from its attributes. A
     * JsonParseException from the final writes propagates to export, which treats the batch as
     * failed.
     */
    public final void addEnvironmentAttributes(SpanData span, JsonObject spanJSONObject) throws com.google.gson.JsonParseException {
        JsonObject appObject = new JsonObject();
        JsonObject userObject = new JsonObject();
        JsonObject deviceObject = new JsonObject();
        JsonObject osObject = new JsonObject();
        // A one-element array lets the static addEnvironmentEntry hand back the _v string, since a
        // Java method cannot assign a caller's local variable. It stays null when the resource has
        // no _v entry.
        final String[] _v = new String[1];
        JsonObject netObject = new JsonObject();
        JsonObject propertiesObject = new JsonObject();

        // The environment fields come from the span's Resource, not from its own attributes.
        io.opentelemetry.api.common.Attributes environment = span.getResource().getAttributes();
        // entries are stored as alternating key and value
        for (Map.Entry<AttributeKey<?>, Object> entry : environment.asMap().entrySet()) {
            AttributeKey<?> key = entry.getKey();
            Object value = entry.getValue();
            addEnvironmentEntry(appObject, spanJSONObject, deviceObject, osObject, _v, key, value);
        }

        // addCommonEntry rethrows JsonParseException as RuntimeException so the error can leave
        // this BiConsumer lambda. That exception, or a NullPointerException from a null value,
        // skips the remaining writes and reaches export's catch, which fails the whole batch.
        span.getAttributes().forEach((attr, value) -> {
            addCommonEntry(netObject, propertiesObject, userObject, attr, value);
        });
        // Each object is attached even when empty, so a batch that gets this far always carries
        // these keys.
        spanJSONObject.put("app", appObject);
        spanJSONObject.put("user", userObject);
        spanJSONObject.put("device", deviceObject);
        spanJSONObject.put("os", osObject);
        spanJSONObject.put("net", netObject);
        spanJSONObject.put("properties", propertiesObject);
        // Stores _v[0] as it is, which is null when the resource had no _v entry.
        spanJSONObject.put("_v", _v[0]);
        Logger.debug(LOG_TAG, "export getResourceAttributes jsonObject " + JsonUtil.toJson(spanJSONObject));
    }

    /**
     * Maps one span attribute into the top-level net, user or properties object. A null
     * "properties" value throws at toString, while a null "user.tags" value gives "".
     * JsonParseException is rethrown unchecked so this method can be called from the forEach
     * lambda.
     */
    public static void addCommonEntry(JsonObject netObject, JsonObject propertiesObject, JsonObject userObject,
                                      AttributeKey<?> k, Object v) {

        // Keys that match none of the branches are ignored, and matching ignores case.
        try {
            if (k.getKey().equalsIgnoreCase("net.ip")) {
                netObject.put("ip", v);
            } else if (k.getKey().equalsIgnoreCase("net.model")) {
                // At batch level net.model is stored under "type", whereas addCommonAttributes
                // stores the same attribute under "model" in each event's net object.
                netObject.put("type", v);
            } else if (k.getKey().equalsIgnoreCase("properties")) {
                Map<String, Object> map = (Map<String, Object>) JsonUtil.fromJson(Map.class, v.toString());
                if (map != null) {
                    for (Object key : map.keySet()) {
                        propertiesObject.put(key.toString(), map.get(key));
                    }
                }
            } else if (k.getKey().equalsIgnoreCase("user.id")) {
                userObject.put("id", v);
            } else if (k.getKey().equalsIgnoreCase("user.name")) {
                userObject.put("name", v);
            } else if (k.getKey().equalsIgnoreCase("user.tags")) {
                // Builds the same "#"-joined key=value string as the per-event user.tags branch,
                // so the same value gives identical tags at batch and event level.
                String tags = "";
                if (v != null) {
                    Map<String, Object> map = (Map<String, Object>) JsonUtil.fromJson(Map.class, v.toString());
                    if (map != null) {
                        boolean first = true;
                        for (Object key : map.keySet()) {
                            if (!first) {
                                tags = tags + "#";
                            }
                            tags = tags + key.toString() + "=" + map.get(key);
                            first = false;
                        }
                    }
                }

                userObject.put("tags", tags);
            }
        } catch (com.google.gson.JsonParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The app, device, os and `_v` checks are separate if chains. Their key names never overlap,
     * so each entry lands in at most one place. app.workspace goes to the top level rather than
     * into app. A null value for "_v" throws NullPointerException, which gets past the
     * JsonParseException catch.
     */
    public static void addEnvironmentEntry(JsonObject appObject, JsonObject spanJSONObject, JsonObject deviceObject,
                                           JsonObject osObject, String[] _v, AttributeKey<?> k, Object v) {
        try {
            // Matching ignores case, so a key spelled "APP.ID" is stored as app id too.
            if (k.getKey().equalsIgnoreCase("app.id")) {
                appObject.put("id", v);
            } else if (k.getKey().equalsIgnoreCase("app.env")) {
                appObject.put("env", v);
            } else if (k.getKey().equalsIgnoreCase("app.type")) {
                appObject.put("type", v);
            } else if (k.getKey().equalsIgnoreCase("app.package")) {
                appObject.put("package", v);
            } else if (k.getKey().equalsIgnoreCase("app.version")) {
                appObject.put("version", v);
            } else if (k.getKey().equalsIgnoreCase("app.channel")) {
                appObject.put("channel", v);
            } else if (k.getKey().equalsIgnoreCase("app.workspace")) {
                spanJSONObject.put("workspace", v);
            }

            if (k.getKey().equalsIgnoreCase("device.id")) {
                deviceObject.put("id", v);
            } else if (k.getKey().equalsIgnoreCase("device.brand")) {
                deviceObject.put("brand", v);
            } else if (k.getKey().equalsIgnoreCase("device.model")) {
                deviceObject.put("model", v);
            } else if (k.getKey().equalsIgnoreCase("device.name")) {
                deviceObject.put("name", v);
            } else if (k.getKey().equalsIgnoreCase("device.type")) {
                deviceObject.put("type", v);
            } else if (k.getKey().equalsIgnoreCase("device.arch")) {
                deviceObject.put("arch", v);
            } else if (k.getKey().equalsIgnoreCase("device.sr")) {
                deviceObject.put("sr", v);
            }

            if (k.getKey().equalsIgnoreCase("os.type")) {
                osObject.put("type", v);
            } else if (k.getKey().equalsIgnoreCase("os.version")) {
                osObject.put("version", v);
            } else if (k.getKey().equalsIgnoreCase("os.container_version")) {
                osObject.put("container_version", v);
            } else if (k.getKey().equalsIgnoreCase("os.user_agent")) {
                osObject.put("user_agent", v);
            } else if (k.getKey().equalsIgnoreCase("os.container")) {
                osObject.put("container", v);
            }

            // If several resource keys equal "_v" ignoring case, the last one in the resource's
            // iteration order sets the value.
            if (k.getKey().equalsIgnoreCase("_v")) {
                _v[0] = v.toString();
            }
        } catch (com.google.gson.JsonParseException e) {
            Logger.error(LOG_TAG, "export getResourceAttributes JSONException " + e.getMessage());
        }
    }

    /**
     * Nothing is buffered between calls: export returns only after postWithRetry has returned, so
     * there is no pending work to flush.
     */
    public CompletableResultCode flush() {
        return CompletableResultCode.ofSuccess();
    }

    @Override
    public CompletableResultCode shutdown() {
        // Leaves endpointUrl and customHeaders as they are, so other instances keep using them
        // after this one shuts down.
        return CompletableResultCode.ofSuccess();
    }

    /**
     * Writes the static field, so calling it on any instance changes the target of every
     * instance's later exports.
     */
    public void setEndpointUrl(String url) {
        endpointUrl = url;
    }

    public void addHeader(String name, String value) {
        // HashMap.put replaces an earlier value for the same name; names are compared exactly,
        // case included.
        customHeaders.put(name, value);
    }
}
