/*
 * Formats each exported span as a multi-line text block and writes it to the verbose log, one
 * message per span. The block lists the name, trace and span ids, kind, parent id, start,
 * duration, resource attributes, span attributes and events with their own attributes. The three
 * append helpers write one attribute line each and differ only in indentation. export reports
 * success unless formatting throws, and flush and shutdown do nothing.
 */
package com.tordenix.rum.android.sdk.exporter2;

import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.data.EventData;

import io.opentelemetry.sdk.trace.export.SpanExporter;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;



import io.opentelemetry.sdk.common.CompletableResultCode;

import com.tordenix.rum.android.sdk.log.Logger;

import java.util.Collection;
import java.util.List;

public class StdoutSpanExporter implements SpanExporter {
    public static final String TAG="AlibabaCloudStdoutSpanExporter";

    /**
     * Lines are ended with CRLF.
     */
    public static final String NEWLINE = "\r\n";

    public static StdoutSpanExporter create() {
        return new StdoutSpanExporter();
    }

    @Override
    public CompletableResultCode export(Collection<SpanData> spans) {

        for (SpanData span : spans) {
            // A new builder for each span, so every span becomes its own log message.
            StringBuilder sb = new StringBuilder();

            sb.append("");

            sb.append(NEWLINE);

            sb.append("__________________");
            sb.append(NEWLINE);
            sb.append("Span ");
            sb.append(span.getName());
            sb.append(NEWLINE);

            sb.append("TraceId: ");
            sb.append(span.getSpanContext().getTraceId());
            sb.append(NEWLINE);

            sb.append("SpanId: ");
            sb.append(span.getSpanContext().getSpanId());
            sb.append(NEWLINE);

            String kind;
            sb.append("Span Kind: ");
            // Picks the label by the enum constant's position, so it depends on SpanKind's
            // declaration order. Any other position reaches throw null, which throws
            // NullPointerException out of export and skips the remaining spans.
            switch (span.getKind().ordinal() + 1) {
                case 1:
                    kind = "INTERNAL";
                    break;
                case 2:
                    kind = "SERVER";
                    break;
                case 3:
                    kind = "CLIENT";
                    break;
                case 4:
                    kind = "PRODUCER";
                    break;
                case 5:
                    kind = "CONSUMER";
                    break;
                default:
                    throw null;
            }
            sb.append(kind);
            sb.append(NEWLINE);

            sb.append("ParentSpanId: ");
            sb.append(span.getParentSpanContext().getSpanId());
            sb.append(NEWLINE);

            sb.append("Start: ");
            // Printed as raw epoch nanoseconds.
            sb.append(span.getStartEpochNanos());
            sb.append(NEWLINE);

            sb.append("Duration: ");
            // Nanoseconds divided by 1000 gives microseconds. Example: start 1,000,000,000 and end
            // 1,003,500,000 print 3500.
            sb.append((span.getEndEpochNanos() - span.getStartEpochNanos()) / 1000);
            sb.append(NEWLINE);

            Attributes resource = span.getResource().getAttributes();

            sb.append("Resource: {");
            {
                sb.append(NEWLINE);
                if (resource != null) {
                    // 键值交替存放：偶数位为 key，奇数位为 value
                    for (java.util.Map.Entry<AttributeKey<?>, Object> entry : resource.asMap().entrySet()) {
                        AttributeKey<?> attributeKey = entry.getKey();
                        Object value = entry.getValue();
                        appendResourceAttribute(sb, attributeKey, value);
                    }
                }
            }
            sb.append("}");
            sb.append(NEWLINE);

            Attributes attributes = span.getAttributes();

            sb.append("Attributes: {");
            sb.append(NEWLINE);
            if (attributes != null) {
                // The lambda appends to the same builder, one four-space-indented line per
                // attribute.
                attributes.forEach((key, value) -> appendAttributeLine(sb, key, value));
            }
            sb.append("}");
            sb.append(NEWLINE);

            List<EventData> events = span.getEvents();


            sb.append("Events: {");
            sb.append(NEWLINE);

            // Events are printed in list order, each with its name, epoch-nanosecond time and a
            // nested attribute block.
            for (EventData event : events) {

                sb.append("    ");
                sb.append(event.getName());
                sb.append(NEWLINE);

                sb.append("    Time: ");
                sb.append(event.getEpochNanos());
                sb.append(NEWLINE);

                {
                    Attributes eventAttributes = event.getAttributes();

                    sb.append("    Attributes: {");
                    sb.append(NEWLINE);
                    if (eventAttributes != null) {
                        // Event attributes use a deeper, 20-space indent through
                        // appendIndentedValue.
                        eventAttributes.forEach((key, value) -> appendIndentedValue(sb, key, value));
                    }
                    sb.append("    }");
                    sb.append(NEWLINE);
                }
            }

            sb.append("}");
            sb.append(NEWLINE);

            sb.append("------------------");
            sb.append(NEWLINE);
            Logger.verbose(TAG, sb.toString());
        }
        // Reached after every span is logged. There is no per-span failure to report.
        return CompletableResultCode.ofSuccess();
    }

    public CompletableResultCode flush() {
        return CompletableResultCode.ofSuccess();
    }

    public CompletableResultCode shutdown() {
        return CompletableResultCode.ofSuccess();
    }

    /**
     * Writes one "key: value" line indented by four spaces. The value is printed with toString,
     * and a null value prints as "null".
     */
    public static void appendResourceAttribute(StringBuilder sb, AttributeKey<?> attributeKey, Object value) {
        sb.append("    ");
        sb.append(attributeKey.getKey());
        sb.append(": ");
        sb.append(value);
        sb.append(NEWLINE);
    }

    public static void appendAttributeLine(StringBuilder writer, AttributeKey<?> key, Object value) {
        writer.append("    ");
        writer.append(key.getKey());
        writer.append(": ");
        writer.append(value);
        writer.append(NEWLINE);
    }

    /**
     * Same format as the other helpers, but indented by 20 spaces so event attributes sit under
     * their event.
     */
    public static void appendIndentedValue(StringBuilder sb, AttributeKey<?> attributeKey, Object value) {
        sb.append("                    ");
        sb.append(attributeKey.getKey());
        sb.append(": ");
        sb.append(value);
        sb.append(NEWLINE);
    }
}
