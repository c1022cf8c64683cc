package com.tordenix.rum.android.sdk.exporter2;

import spandata.ReadableSpan;
import spandata.SpanEventData;

import spanexport.SpanExporter;

import attributes.AttributeKey;
import attributes.Attributes;

import tracecore.AttributeKeyImpl;
import tracecore.ResourceAttributes;
import tracecore.SpanContext;

import resources.SpanDataImpl;

import exportresult.ExportResult;

import com.tordenix.rum.android.sdk.log.Logger2;

import java.util.Collection;
import java.util.List;

/**
 * Debug exporter: logs each span as a multi-line text block at verbose level and sends nothing
 * over the network.
 */
public class StdoutSpanExporter implements SpanExporter {
    public static final String TAG="AlibabaCloudStdoutSpanExporter";

    public static final String NEWLINE = "\r\n";

    public static StdoutSpanExporter create() {
        return new StdoutSpanExporter();
    }

    @Override
    public ExportResult export(Collection<ReadableSpan> spans) {

        for (ReadableSpan span : spans) {
            StringBuilder sb = new StringBuilder();

            sb.append("");

            sb.append(NEWLINE);

            sb.append("__________________");
            sb.append(NEWLINE);
            sb.append("Span ");
            sb.append(span.getName());
            sb.append(NEWLINE);

            sb.append("TraceId: ");
            // The span context must be a SpanContext; any other implementation throws
            // ClassCastException.
            sb.append(((SpanContext) span.getSpanContext()).traceId);
            sb.append(NEWLINE);

            sb.append("SpanId: ");
            sb.append(((SpanContext) span.getSpanContext()).spanId);
            sb.append(NEWLINE);

            String kind;
            sb.append("Span Kind: ");
            // Kind is an int code from 1 to 5. Any other value reaches throw null, which throws
            // NullPointerException and aborts the rest of the batch.
            switch (span.getKind()) {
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
            // A null parent context throws NullPointerException here, so every span needs a parent
            // context object.
            sb.append(((SpanContext) span.getParentSpanContext()).spanId);
            sb.append(NEWLINE);

            sb.append("Start: ");
            sb.append(span.getStartEpochNanos());
            sb.append(NEWLINE);

            sb.append("Duration: ");
            // Duration is printed in microseconds: 3_000_000 ns gives 3000.
            sb.append((span.getEndEpochNanos() - span.getStartEpochNanos()) / 1000);
            sb.append(NEWLINE);

            ResourceAttributes resource = ((SpanDataImpl) span.getImpl()).resource;

            sb.append("Resource: {");
            {
                sb.append(NEWLINE);
                if (resource != null) {
                    // 键值交替存放：偶数位为 key，奇数位为 value
                    for (int i = 0; i < resource.attributes.length; i += 2) {
                        AttributeKey<?> attributeKey = (AttributeKey<?>) resource.attributes[i];
                        Object value = resource.attributes[i + 1];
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
                attributes.forEach((key, value) -> appendAttributeLine(sb, key, value));
            }
            sb.append("}");
            sb.append(NEWLINE);

            List<SpanEventData> events = span.getEvents();


            sb.append("Events: {");
            sb.append(NEWLINE);

            // Events must be non-null; unlike the attribute maps, the list is not checked.
            for (SpanEventData event : events) {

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
            Logger2.verbose(TAG, sb.toString());
        }
        // Always SUCCESS, including for an empty collection where nothing is logged.
        return ExportResult.SUCCESS;
    }

    public ExportResult flush() {
        return ExportResult.SUCCESS;
    }

    public ExportResult shutdown() {
        return ExportResult.SUCCESS;
    }

    public static void appendResourceAttribute(StringBuilder sb, AttributeKey<?> attributeKey, Object value) {
        sb.append("    ");
        sb.append(((AttributeKeyImpl) attributeKey).key);
        sb.append(": ");
        sb.append(value);
        sb.append(NEWLINE);
    }

    public static void appendAttributeLine(StringBuilder writer, AttributeKey<?> key, Object value) {
        writer.append("    ");
        writer.append(((AttributeKeyImpl) key).key);
        writer.append(": ");
        writer.append(value);
        writer.append(NEWLINE);
    }

    /**
     * Deeper indent than span attributes, so event attributes read as nested under their event.
     */
    public static void appendIndentedValue(StringBuilder sb, AttributeKey<?> attributeKey, Object value) {
        sb.append("                    ");
        sb.append(((AttributeKeyImpl) attributeKey).key);
        sb.append(value);
        sb.append(NEWLINE);
    }
}
