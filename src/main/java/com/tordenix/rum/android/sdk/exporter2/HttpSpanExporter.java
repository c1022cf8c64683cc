package com.tordenix.rum.android.sdk.exporter2;

import A0.a_2;
import A0.f_2;

import A3.g_2;

import B3.h_2;

import D2.d_2;

import E2.e_2;

import com.tordenix.rum.android.sdk.e.StringBuilderFactory;
import com.tordenix.rum.android.sdk.log.Logger2;

import android.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

public class HttpSpanExporter implements h_2 {
    public static final String LOG_TAG = "HttpSpanExporter";
    /**
     * endpointUrl and customHeaders are static. setEndpointUrl and addHeader on any instance
     * therefore change what every instance posts. endpointUrl stays null until it is set.
     */
    public static String endpointUrl;
    public static Map<String, String> customHeaders = new HashMap<>();

    public static HttpSpanExporter create() {
        return new HttpSpanExporter();
    }

    /**
     * Returns l3.b_2.e on success or an empty batch, and l3.b_2.f when the payload cannot be built
     * or the post fails.
     */
    @Override
    public l3.b_2 export(Collection<g_2> spans) {
        Logger2.debug(LOG_TAG, StringBuilderFactory.newBuilder("export events  ").append(spans.size()).toString());

        // An empty collection posts nothing and still falls through to the success return.
        if (spans.size() > 0) {
            f_2 spanJSONObject = new f_2();
            try {
                Iterator<g_2> items = spans.iterator();
                // Environment, workspace, `_v` and the top-level user, net and properties all come
                // from the first span only. Every span in one batch is therefore expected to share
                // them. The size check above guarantees that next() has an element.
                g_2 event = items.next();
                addEnvironmentAttributes(event, spanJSONObject);
                A0.b_2 eventArray = new A0.b_2();

                // This walks the whole collection again, so the first span also appears as an
                // event, not only as the source of the batch fields.
                for (final g_2 span : spans) {
                    f_2 jsonObject = buildSpanJson(span, spanJSONObject);
                    eventArray.add(jsonObject);
                }

                Logger2.debug(LOG_TAG, "export events jsonObject " + a_2.g(eventArray));
                spanJSONObject.k("events", eventArray);
                Logger2.debug(LOG_TAG, "export spanJSONObject jsonObject " + a_2.g(spanJSONObject));
            } catch (Exception e) {
                final String stackTrace = Log.getStackTraceString(e);
                Logger2.error(LOG_TAG, StringBuilderFactory.newBuilder("export Exception ").append(e.getMessage()).append(", StackTrace:").append(stackTrace).toString());
                return l3.b_2.f;
            }
            // This is reached only when the payload was built without an exception. A false result
            // from postWithRetry returns the same value as a build failure, so a caller cannot
            // tell the two apart.
            boolean isSuccessful = HttpUtils.postWithRetry(endpointUrl, customHeaders, spanJSONObject);
            if (!isSuccessful) {
                return l3.b_2.f;
            }
        }
        Logger2.debug(LOG_TAG, "export success", new Object[0]);
        return l3.b_2.e;
    }

    public final f_2 buildSpanJson(g_2 span, f_2 jsonObject) {
        f_2 currentObject = new f_2();
        String type = getEventType(span);
        // Common attributes are added before the type dispatch. That way an event of any type
        // still carries session, net, user, properties, timestamp, event_id and times.
        addCommonAttributes(span, currentObject);
        if (type == null) {
            return currentObject;
        }
        // A type that matches none of the branches below, such as "unknown", gets event_type added
        // to the common attributes and nothing else.
        try {
            currentObject.k("event_type", type);
            // Matching is case-insensitive, so "VIEW" and "view" take the same branch. The
            // branches are exclusive, so each event gets at most one group of type-specific
            // fields.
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

        } catch (A0.d_2 e) {
            Logger2.error(LOG_TAG, StringBuilderFactory.newBuilder("export getAttributesForOneSpan JSONException ").append(e.getMessage()).toString());
        }

        return currentObject;
    }

    /**
     * Returns the value of the attribute whose key name equals "event_type" ignoring case, or
     * "unknown" when there is none. If several keys differ only by case, the one visited last
     * wins.
     */
    public final String getEventType(g_2 span) {
        final String[] event_type = new String[1];
        for (d_2 attr1 : (Set<d_2>) span.c().d().keySet()) {
            if (((e_2) attr1).b.equalsIgnoreCase("event_type")) {
                event_type[0] = span.c().c(attr1).toString();
            }
        }
        String type = event_type[0];
        if (type == null) {
            type = "unknown";
        }
        return type;
    }

    public final void addCommonAttributes(g_2 span, f_2 currentObject) {

        f_2 sessionObject = new f_2();
        f_2 netObject = new f_2();
        f_2 userObject = new f_2();
        f_2 propertiesObject = new f_2();
        try {
            for (d_2 attr1 : (Set<d_2>) span.c().d().keySet()) {
                if (((e_2) attr1).b.equalsIgnoreCase("session.id")) {
                    sessionObject.k("id", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("timestamp")) {
                    currentObject.k("timestamp", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("net.ip")) {
                    netObject.k("ip", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("net.model")) {
                    // The per-event net object stores net.model under "model". The top-level net
                    // object built by addCommonEntry stores the same attribute under "type".
                    netObject.k("model", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("user.id")) {
                    userObject.k("id", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("user.name")) {
                    userObject.k("name", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("user.tags")) {
                    Object value = span.c().c(attr1);
                    // Tags are flattened into one string of key=value pairs joined by "#", in the
                    // map's iteration order. A map holding a→1 and b→x gives "a=1#b=x". A null
                    // attribute, or a null result from a_2.e, gives "".
                    String tags = "";
                    if (value != null) {
                        Map<String, Object> map = (Map<String, Object>) a_2.e(Map.class, value.toString());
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
                    userObject.k("tags", tags);
                } else if (((e_2) attr1).b.equalsIgnoreCase("properties")) {
                    // Unlike user.tags, a null value is not checked here. toString then throws
                    // NullPointerException, which the A0.d_2 catch does not handle, so the
                    // exception propagates to export and fails the batch.
                    Map<String, Object> map = (Map<String, Object>) a_2.e(Map.class, span.c().c(attr1).toString());
                    if (map != null) {
                        for (Object k : map.keySet()) {
                            // Each entry of the result becomes its own key inside properties,
                            // named by the entry key's toString().
                            propertiesObject.k(k.toString(), map.get(k));
                        }
                    }
                } else if (((e_2) attr1).b.equalsIgnoreCase("event_id")) {
                    currentObject.k("event_id", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("times")) {
                    currentObject.k("times", span.c().c(attr1));
                }
            }
            // These four objects are attached even when empty, so every event has the same shape.
            // If A0.d_2 is raised inside the loop, these lines are skipped. In that case none of
            // the four is attached, while the fields already written straight to currentObject
            // remain.
            currentObject.k("session", sessionObject);
            currentObject.k("net", netObject);
            currentObject.k("user", userObject);
            currentObject.k("properties", propertiesObject);
        } catch (A0.d_2 e) {
            Logger2.error(LOG_TAG, StringBuilderFactory.newBuilder("export getCommonAttributes JSONException ").append(e.getMessage()).toString());
        }
    }

    public final void addExceptionAttributes(g_2 span, f_2 currentObject) {
        f_2 view = new f_2();
        try {
            for (d_2 attr1 : (Set<d_2>) span.c().d().keySet()) {
                if (((e_2) attr1).b.equalsIgnoreCase("exception.binary_images")) {
                    currentObject.k("binary_images", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("exception.escaped")) {
                    currentObject.k("escaped", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("exception.type")) {
                    currentObject.k("type", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("exception.subtype")) {
                    currentObject.k("subtype", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("exception.name")) {
                    currentObject.k("name", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("exception.caused_by")) {
                    currentObject.k("caused_by", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("exception.stack")) {
                    currentObject.k("stack", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("exception.snapshots")) {
                    currentObject.k("snapshots", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("exception.thread_id")) {
                    currentObject.k("thread_id", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("exception.line")) {
                    currentObject.k("line", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("exception.column")) {
                    currentObject.k("column", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("exception.file")) {
                    currentObject.k("file", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("exception.source")) {
                    currentObject.k("source", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("exception.message")) {
                    currentObject.k("message", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("view.id")) {
                    view.k("id", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("view.name")) {
                    view.k("name", span.c().c(attr1));
                }

            }
            currentObject.k("view", view);
        } catch (A0.d_2 e) {
            Logger2.error(LOG_TAG, StringBuilderFactory.newBuilder("export getAttributesForException JSONException ").append(e.getMessage()).toString());
        }
    }

    public final void addActionAttributes(g_2 span, f_2 currentObject) {
        // As with the other types, the prefix is stripped from attribute names. view.id and
        // view.name go into a nested view object, which is attached even when empty.
        f_2 view = new f_2();
        try {
            for (d_2 attr1 : (Set<d_2>) span.c().d().keySet()) {
                if (((e_2) attr1).b.equalsIgnoreCase("action.type")) {
                    currentObject.k("type", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("action.name")) {
                    currentObject.k("name", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("action.method_info")) {
                    currentObject.k("method_info", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("action.target_name")) {
                    currentObject.k("target_name", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("action.is_custom")) {
                    currentObject.k("is_custom", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("action.duration")) {
                    currentObject.k("duration", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("action.snapshots")) {
                    currentObject.k("snapshots", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("view.id")) {
                    view.k("id", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("view.name")) {
                    view.k("name", span.c().c(attr1));
                }

            }
            currentObject.k("view", view);
        } catch (A0.d_2 e) {
            Logger2.error(LOG_TAG, StringBuilderFactory.newBuilder("export getAttributesForException JSONException ").append(e.getMessage()).toString());
        }
    }

    public final void addViewAttributes(g_2 span, f_2 currentObject) {
        f_2 view = new f_2();
        try {
            for (d_2 attr1 : (Set<d_2>) span.c().d().keySet()) {
                if (((e_2) attr1).b.equalsIgnoreCase("view.id")) {
                    view.k("id", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("view.name")) {
                    view.k("name", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("view.view_type")) {
                    currentObject.k("view_type", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("view.type")) {
                    currentObject.k("type", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("view.load.event")) {
                    currentObject.k("load_event", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("view.time_spent")) {
                    currentObject.k("time_spent", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("view.url")) {
                    currentObject.k("url", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("view.referrer")) {
                    currentObject.k("referrer", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("view.loading_type")) {
                    currentObject.k("loading_type", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("view.first_contentful_paint")) {
                    currentObject.k("first_contentful_paint", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("view.first_paint")) {
                    currentObject.k("first_paint", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("view.first_input_delay")) {
                    currentObject.k("first_input_delay", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("view.cumulative_layout_shift")) {
                    currentObject.k("cumulative_layout_shift", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("view.dom_interactive")) {
                    currentObject.k("dom_interactive", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("view.dom_content_loaded")) {
                    currentObject.k("dom_content_loaded", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("view.dom_complete")) {
                    currentObject.k("dom_complete", span.c().c(attr1));
                }

            }
            currentObject.k("view", view);
        } catch (A0.d_2 e) {
            Logger2.error(LOG_TAG, StringBuilderFactory.newBuilder("export getAttributesForView JSONException ").append(e.getMessage()).toString());
        }
    }

    public final void addResourceAttributes(g_2 span, f_2 currentObject) {
        f_2 trace_data = new f_2();
        f_2 view = new f_2();
        try {
            for (d_2 attr1 : (Set<d_2>) span.c().d().keySet()) {
                if (((e_2) attr1).b.equalsIgnoreCase("resource.url")) {
                    currentObject.k("url", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("resource.name")) {
                    currentObject.k("name", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("resource.provider_domain")) {
                    currentObject.k("provider_domain", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("resource.method")) {
                    currentObject.k("method", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("resource.message")) {
                    currentObject.k("message", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("resource.status_code")) {
                    currentObject.k("status_code", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("resource.type")) {
                    currentObject.k("type", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("resource.timing_data")) {
                    currentObject.k("timing_data", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("resource.success")) {
                    currentObject.k("success", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("resource.duration")) {
                    currentObject.k("duration", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("resource.size")) {
                    currentObject.k("size", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("resource.dns_duration")) {
                    currentObject.k("dns_duration", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("resource.conntect_duration")) {
                    currentObject.k("connect_duration", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("resource.ssl_duration")) {
                    currentObject.k("ssl_duration", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("resource.redirect_duration")) {
                    // This output key, and "first_byte.duration" below, keep a dot where the other
                    // durations use an underscore.
                    currentObject.k("redirect.duration", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("resource.download_duration")) {
                    currentObject.k("download_duration", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("resource.first_byte.duration")) {
                    currentObject.k("first_byte.duration", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("resource.trace_id")) {
                    currentObject.k("trace_id", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("resource.request.trace.header")) {
                    Object value = span.c().c(attr1);
                    f_2 data = new f_2();
                    // A null header attribute still produces an empty requestHeaders object rather
                    // than leaving the key out.
                    if (value != null) {
                        data = a_2.d(value.toString());
                    }
                    trace_data.k("requestHeaders", data);
                } else if (((e_2) attr1).b.equalsIgnoreCase("resource.response.trace.header")) {
                    Object value = span.c().c(attr1);
                    f_2 data = new f_2();
                    if (value != null) {
                        data = a_2.d(value.toString());
                    }
                    trace_data.k("responseHeaders", data);
                } else if (((e_2) attr1).b.equalsIgnoreCase("view.id")) {
                    view.k("id", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("view.name")) {
                    view.k("name", span.c().c(attr1));
                }
            }
            // view is always attached, but trace_data is attached only when this check passes.
            if (!trace_data.i.isEmpty()) {
                currentObject.k("trace_data", trace_data);
            }
            currentObject.k("view", view);
        } catch (A0.d_2 e) {
            Logger2.error(LOG_TAG, StringBuilderFactory.newBuilder("export getAttributesForResource JSONException ").append(e.getMessage()).toString());
        }
    }

    public final void addLongTaskAttributes(g_2 span, f_2 currentObject) {
        f_2 view = new f_2();
        try {
            for (d_2 attr1 : (Set<d_2>) span.c().d().keySet()) {
                if (((e_2) attr1).b.equalsIgnoreCase("longTask.binary_images")) {
                    currentObject.k("binary_images", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("longTask.stack")) {
                    currentObject.k("stack", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("longTask.source")) {
                    currentObject.k("source", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("longTask.type")) {
                    currentObject.k("type", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("longTask.message")) {
                    currentObject.k("message", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("longTask.snapshots")) {
                    currentObject.k("snapshots", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("view.name")) {
                    view.k("name", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("view.id")) {
                    view.k("id", span.c().c(attr1));
                }
            }
            currentObject.k("view", view);
        } catch (A0.d_2 e) {
            Logger2.error(LOG_TAG, StringBuilderFactory.newBuilder("export getAttributesForLongTask JSONException ").append(e.getMessage()).toString());
        }
    }

    public final void addCustomAttributes(g_2 span, f_2 currentObject) {
        f_2 view = new f_2();
        try {
            for (d_2 attr1 : (Set<d_2>) span.c().d().keySet()) {

                if (((e_2) attr1).b.equalsIgnoreCase("custom.type")) {
                    currentObject.k("type", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("custom.name")) {
                    currentObject.k("name", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("custom.value")) {
                    currentObject.k("value", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("custom.group")) {
                    currentObject.k("group", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("custom.snapshots")) {
                    currentObject.k("snapshots", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("custom.parent_type")) {
                    currentObject.k("parent_type", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("custom.properties")) {
                    currentObject.k("properties", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("custom.log_level")) {
                    currentObject.k("log_level", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("custom.log_content")) {
                    currentObject.k("log_content", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("view.id")) {
                    view.k("id", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("view.name")) {
                    view.k("name", span.c().c(attr1));
                }
            }

            currentObject.k("view", view);
        } catch (A0.d_2 e) {
            Logger2.error(LOG_TAG, StringBuilderFactory.newBuilder("export getAttributesForCustom JSONException ").append(e.getMessage()).toString());
        }
    }

    public final void addApplicationAttributes(g_2 span, f_2 currentObject) {
        try {
            for (d_2 attr1 : (Set<d_2>) span.c().d().keySet()) {
                if (((e_2) attr1).b.equalsIgnoreCase("application.start")) {
                    // application.start is exported under the key "state". Application events get
                    // no view object, unlike the other types.
                    currentObject.k("state", span.c().c(attr1));
                } else if (((e_2) attr1).b.equalsIgnoreCase("application.duration")) {
                    currentObject.k("duration", span.c().c(attr1));
                }
            }
        } catch (A0.d_2 e) {
            Logger2.error(LOG_TAG, StringBuilderFactory.newBuilder("export getAttributesForApplication JSONException ").append(e.getMessage()).toString());
        }
    }

    /**
     * Builds the batch-level fields from one span. app, device, os, workspace and `_v` come from
     * its environment entries, and user, net and properties come from its attributes. An A0.d_2
     * from the final writes propagates to export, which treats the batch as failed.
     */
    public final void addEnvironmentAttributes(g_2 span, f_2 spanJSONObject) throws A0.d_2 {
        f_2 appObject = new f_2();
        f_2 userObject = new f_2();
        f_2 deviceObject = new f_2();
        f_2 osObject = new f_2();
        // `_v` is a one-element array so that the static addEnvironmentEntry can hand a value
        // back. When no "_v" entry exists, null is written at the end.
        final String[] _v = new String[1];
        f_2 netObject = new f_2();
        f_2 propertiesObject = new f_2();

        E2.d_2 environment = ((y3.a_2) span.j()).e;
        // entries are stored as alternating key and value
        for (int i = 0; i < environment.a.length; i += 2) {
            d_2 key = (d_2) environment.a[i];
            // This expects an even length. With an odd length, the read of the value after the
            // last key would fall past the end of the array.
            Object value = environment.a[i + 1];
            addEnvironmentEntry(appObject, spanJSONObject, deviceObject, osObject, _v, key, value);
        }

        // addCommonEntry rethrows A0.d_2 as RuntimeException so the error can leave this
        // BiConsumer lambda. That exception, or a NullPointerException from a null value, skips
        // the remaining writes and reaches export's catch, which fails the whole batch.
        span.c().forEach((BiConsumer<d_2, Object>) (attr1, value1) -> {
            addCommonEntry(netObject, propertiesObject, userObject, attr1, value1);
        });
        spanJSONObject.k("app", appObject);
        spanJSONObject.k("user", userObject);
        spanJSONObject.k("device", deviceObject);
        spanJSONObject.k("os", osObject);
        spanJSONObject.k("net", netObject);
        spanJSONObject.k("properties", propertiesObject);
        spanJSONObject.k("_v", _v[0]);
        Logger2.debug(LOG_TAG, "export getResourceAttributes jsonObject " + a_2.g(spanJSONObject));
    }

    /**
     * Maps one span attribute into the top-level net, user or properties object. A null
     * "properties" value throws at toString, while a null "user.tags" value gives "". A0.d_2 is
     * rethrown unchecked so this method can be called from the forEach lambda.
     */
    public static void addCommonEntry(f_2 netObject, f_2 propertiesObject, f_2 userObject,
                                      d_2 k, Object v) {

        try {
            if (((e_2) k).b.equalsIgnoreCase("net.ip")) {
                netObject.k("ip", v);
            } else if (((e_2) k).b.equalsIgnoreCase("net.model")) {
                netObject.k("type", v);
            } else if (((e_2) k).b.equalsIgnoreCase("properties")) {
                Map<String, Object> map = (Map<String, Object>) a_2.e(Map.class, v.toString());
                if (map != null) {
                    for (Object key : map.keySet()) {
                        propertiesObject.k(key.toString(), map.get(key));
                    }
                }
            } else if (((e_2) k).b.equalsIgnoreCase("user.id")) {
                userObject.k("id", v);
            } else if (((e_2) k).b.equalsIgnoreCase("user.name")) {
                userObject.k("name", v);
            } else if (((e_2) k).b.equalsIgnoreCase("user.tags")) {
                String tags = "";
                if (v != null) {
                    Map<String, Object> map = (Map<String, Object>) a_2.e(Map.class, v.toString());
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

                userObject.k("tags", tags);
            }
        } catch (A0.d_2 e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The app, device, os and `_v` checks are separate if chains. Their key names never overlap,
     * so each entry lands in at most one place. app.workspace goes to the top level rather than
     * into app. A null value for "_v" throws NullPointerException, which gets past the A0.d_2
     * catch.
     */
    public static void addEnvironmentEntry(f_2 appObject, f_2 spanJSONObject, f_2 deviceObject,
                                           f_2 osObject, String[] _v, d_2 k, Object v) {
        try {
            if (((e_2) k).b.equalsIgnoreCase("app.id")) {
                appObject.k("id", v);
            } else if (((e_2) k).b.equalsIgnoreCase("app.env")) {
                appObject.k("env", v);
            } else if (((e_2) k).b.equalsIgnoreCase("app.type")) {
                appObject.k("type", v);
            } else if (((e_2) k).b.equalsIgnoreCase("app.package")) {
                appObject.k("package", v);
            } else if (((e_2) k).b.equalsIgnoreCase("app.version")) {
                appObject.k("version", v);
            } else if (((e_2) k).b.equalsIgnoreCase("app.channel")) {
                appObject.k("channel", v);
            } else if (((e_2) k).b.equalsIgnoreCase("app.workspace")) {
                spanJSONObject.k("workspace", v);
            }

            if (((e_2) k).b.equalsIgnoreCase("device.id")) {
                deviceObject.k("id", v);
            } else if (((e_2) k).b.equalsIgnoreCase("device.brand")) {
                deviceObject.k("brand", v);
            } else if (((e_2) k).b.equalsIgnoreCase("device.model")) {
                deviceObject.k("model", v);
            } else if (((e_2) k).b.equalsIgnoreCase("device.name")) {
                deviceObject.k("name", v);
            } else if (((e_2) k).b.equalsIgnoreCase("device.type")) {
                deviceObject.k("type", v);
            } else if (((e_2) k).b.equalsIgnoreCase("device.arch")) {
                deviceObject.k("arch", v);
            } else if (((e_2) k).b.equalsIgnoreCase("device.sr")) {
                deviceObject.k("sr", v);
            }

            if (((e_2) k).b.equalsIgnoreCase("os.type")) {
                osObject.k("type", v);
            } else if (((e_2) k).b.equalsIgnoreCase("os.version")) {
                osObject.k("version", v);
            } else if (((e_2) k).b.equalsIgnoreCase("os.container_version")) {
                osObject.k("container_version", v);
            } else if (((e_2) k).b.equalsIgnoreCase("os.user_agent")) {
                osObject.k("user_agent", v);
            } else if (((e_2) k).b.equalsIgnoreCase("os.container")) {
                osObject.k("container", v);
            }

            if (((e_2) k).b.equalsIgnoreCase("_v")) {
                _v[0] = v.toString();
            }
        } catch (A0.d_2 e) {
            Logger2.error(LOG_TAG, StringBuilderFactory.newBuilder("export getResourceAttributes JSONException ").append(e.getMessage()).toString());
        }
    }

    /**
     * Nothing is buffered, so flush and shutdown immediately return the value export uses for
     * success, without sending anything.
     */
    public l3.b_2 flush() {
        return l3.b_2.e;
    }

    @Override
    public l3.b_2 shutdown() {
        return l3.b_2.e;
    }

    public void setEndpointUrl(String url) {
        endpointUrl = url;
    }

    public void addHeader(String name, String value) {
        // A header added with an existing name replaces the earlier value.
        customHeaders.put(name, value);
    }
}
