/*
 * ResourceFilter driven by the remote config in the options. isIgnored drops URLs containing
 * either of two fixed path fragments. sample compares the URL host with the header-trace whitelist
 * and takes the trace type and rate from the first matching record. Malformed URLs, missing config
 * and hosts with no match all get the default unsampled result with an empty trace type.
 */
package com.tordenix.rum.android.sdk.sampling;

import com.tordenix.rum.android.sdk.common.Options;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.model.HeaderEntry;
import com.tordenix.rum.android.sdk.model.ReportRecord;
import com.tordenix.rum.android.sdk.model.ResponseData;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PropagatorTypeResolver implements ResourceFilter {

    public static final String TAG = "ResourceUrlFilterHandler";

    public final Options context;

    public PropagatorTypeResolver(Options context) {
        this.context = context;
    }

    /**
     * @param url 待判断的资源url
     * @return true 代表过滤，不产生资源和链路. false代表不过滤
     */
    @Override
    public boolean isIgnored(String url) {
        // Case-sensitive substring test over the whole URL, including any query string.
        return url.contains("/rum/web/v2") || url.contains("/RUM/config");
    }

    /**
     * @param inputUrl url
     * @return 是否发送traceID 是否放行
     */
    @Override
    public SampleResult sample(String inputUrl) {
        SampleResult sampleResult = new SampleResult();

        String hostname;
        try {
            hostname = new URL(inputUrl).getHost();
        } catch (MalformedURLException e) {
            Logger.error(TAG, "url error: " + inputUrl, e);
            return sampleResult;
        }

        ResponseData rumConfig = context.rumConfig;
        if (rumConfig != null && rumConfig.getHeaderTraceConfig() != null && rumConfig.getHeaderTraceConfig().getWhiteList() != null) {

            // The whitelist is read fresh on each call, so a config update affects connections
            // created afterwards.
            List<ReportRecord> header_list = rumConfig.getHeaderTraceConfig().getWhiteList();
            // only the first 200 records are checked
            int extra_size = header_list.size();
            if (header_list.size() > 200) {
                extra_size = 200;
            }

            for (int i = 0; i < extra_size; i++) {
                ReportRecord item = header_list.get(i);
                if (item == null) {
                    continue;
                }

                // A record applies only if its time is 0 and its route equals the host, ignoring
                // case; the first such record wins.
                if (item.getTime() == 0 && hostname.equalsIgnoreCase(item.getRoute())) {
                    return applySampling(item.getHeaders(), sampleResult);
                }
            }
        } else {
            return sampleResult;
        }

        return sampleResult;
    }

    public final SampleResult applySampling(List<HeaderEntry> headers, SampleResult sampleResult) {
        // without an sw8 or w3c header every request is sampled
        int sampleRate = 100;
        // The first header of type 4 or 5 decides: type 4 gives "sw8", type 5 gives "w3c". With
        // neither, traceType stays empty and the rate stays 100.
        for (HeaderEntry headerType : headers) {
            if (headerType.getHeaderType() == 4 || headerType.getHeaderType() == 5) {
                sampleRate = headerType.getSampleRate();
                sampleResult.traceType = (headerType.getHeaderType() == 4) ? "sw8" : "w3c";
                break;
            }
        }
        // The draw is an int from 0 to 99. With rate 30, draws 0 to 29 are sampled, about 30%. A
        // rate of 100 or more always samples, and a rate of 0 or less never does.
        sampleResult.sampled = sampleRate >= 100 || ((int) (Math.random() * 100)) < sampleRate;
        return sampleResult;
    }

    /**
     * Returns one entry per type 4 or 5 header, in order and with duplicates kept; type 5 maps to
     * "tracecontext" here, not "w3c".
     */
    public ArrayList<String> collectTraceTypes(List<HeaderEntry> headers) {
        ArrayList<String> traceTypes = new ArrayList<>();
        for (HeaderEntry header : headers) {
            if (header.getHeaderType() == 4) {
                traceTypes.add("sw8");
            } else if (header.getHeaderType() == 5) {
                traceTypes.add("tracecontext");
            }
        }
        return traceTypes;
    }

}
