/*
 * Holds the string keys for attributes, grouped by the dotted prefix of each value: device, net,
 * user, os, system, event protocol, app, session, resource, view, exception, action, long task,
 * custom and application start. Every field is a public static final String compile-time constant,
 * so the string is copied into each class that reads it when that class is compiled. Renaming a
 * field leaves the string unchanged. Editing a value changes the key only for callers that are
 * rebuilt afterwards.
 */
package com.tordenix.rum.android.sdk.common;

public class AttributeKeys {

    // device property
    public static final String device = "device";

    /**
     * Each device key extends the bare "device" key with one segment. deviceScreenResolution is
     * stored under the short segment "sr", not under a segment built from its field name.
     */
    public static final String deviceId = "device.id";
    public static final String deviceBrand = "device.brand";
    public static final String deviceModel = "device.model";
    public static final String deviceName = "device.name";
    public static final String deviceArch = "device.arch";
    public static final String deviceScreenResolution = "device.sr";
    public static final String deviceType = "device.type";

    /**
     * Top-level name of the network group; netModel and netIp extend it with one segment each.
     */
    public static final String net = "net";

    public static final String netModel = "net.model";
    public static final String netIp = "net.ip";

    // user property
    public static final String user = "user";

    public static final String userId = "user.id";
    public static final String userName = "user.name";
    public static final String userTags = "user.tags";

    /**
     * Has no dot, so it belongs to none of the groups around it.
     */
    public static final String properties = "properties";

    // os property
    public static final String os = "os";
    /**
     * First of the keys that extend "os." with one segment; segments of more than one word use
     * underscores, as in build_id and container_version.
     */
    public static final String osType = "os.type";
    // os build version
    public static final String osBuildId = "os.build_id";
    // os description
    public static final String osDescription = "os.description";
    // os version
    public static final String osVersion = "os.version";
    // os container
    public static final String osContainer = "os.container";
    // os container version
    public static final String osContainerVersion = "os.container_version";
    // os uer agent
    public static final String osUserAgent = "os.user_agent";

    /**
     * Unlike the other os keys, this value starts with "android.os.", so a match on the "os."
     * prefix does not find it.
     */
    public static final String osApiLevel = "android.os.api_level";

    /**
     * These four are limits and settings; the utilization readings in the next block are separate
     * keys.
     */
    public static final String systemUptime = "system.uptime";
    public static final String systemMemoryLimit = "system.memory.limit";
    public static final String systemDiskLimit = "system.disk.limit";
    public static final String systemLanguage = "system.language";

    /**
     * signalStrength and processCpuUtilization sit among the system keys, but their values start
     * with "signal." and "process.".
     */
    public static final String systemBattery = "system.battery";
    public static final String signalStrength = "signal.strength";
    public static final String systemCpuUtilization = "system.cpu.utilization";
    public static final String systemMemoryUtilization = "system.memory.utilization";
    public static final String processCpuUtilization = "process.cpu.utilization";

    // event protocol property
    public static final String eventType = "event_type";
    /**
     * Most protocol keys have no dot. version is the short "_v", which is a different key from
     * protocolVersion and its three-segment value.
     */
    public static final String eventId = "event_id";
    public static final String version = "_v";
    public static final String protocolVersion = "alr.protocol.version";
    public static final String timestamp = "timestamp";
    public static final String times = "times";


    // app property
    public static final String app = "app";

    public static final String appId = "app.id";
    public static final String appName = "app.name";
    public static final String appVersion = "app.version";
    public static final String appChannel = "app.channel";
    public static final String appType = "app.type";
    public static final String appPackage = "app.package";
    public static final String appFramework = "app.framework";
    public static final String appEnv = "app.env";
    public static final String appWorkspace = "app.workspace";

    // session property
    public static final String sessionId = "session.id";
    public static final String sessionPreviousId = "session.previous_id";


    // resource property
    public static final String resourceUrl = "resource.url";
    /**
     * From here on, resource keys are interleaved with view, exception and action keys, so look a
     * key up by the prefix of its value rather than by where it is declared.
     */
    public static final String resourceName = "resource.name";

    /**
     * urlFragment, urlScheme and the client and server keys use their own "url.", "client." and
     * "server." prefixes, although they sit among the resource keys.
     */
    public static final String urlFragment = "url.fragment";
    public static final String urlScheme = "url.scheme";
    public static final String resourceProviderDomain = "resource.provider_domain";
    public static final String resourceMethod = "resource.method";
    public static final String clientAddress = "client.address";
    public static final String clientPort = "client.port";
    public static final String serverAddress = "server.address";
    public static final String serverPort = "server.port";
    public static final String resourceMessage = "resource.message";
    public static final String httpRequestMethodOriginal = "http.request.method_original";

    public static final String resourceStatusCode = "resource.status_code";

    public static final String networkProtocolName = "network.protocol.name";
    public static final String networkProtocolVersion = "network.protocol.version";
    public static final String httpRequestHeader = "http.request.header";
    public static final String httpResponseHeader = "http.response.header";
    public static final String userAgentOriginal = "user_agent.original";
    /**
     * Bodies and their sizes are separate keys. A body key ends at "body", and the matching size
     * key adds a ".size" segment.
     */
    public static final String httpRequestBody = "http.request.body";
    public static final String httpResponseBody = "http.response.body";

    /**
     * The field name ends in TypeName, but the value is "resource.type". exceptionTypeName,
     * actionTypeName, longTaskTypeName and customTypeName follow the same pattern for their own
     * groups.
     */
    public static final String resourceTypeName = "resource.type";
    public static final String resourceTimingData = "resource.timing_data";
    public static final String resourceSuccess = "resource.success";
    /**
     * Total duration; the dns, connect, ssl, redirect, download and first-byte durations further
     * down are separate keys.
     */
    public static final String resourceDuration = "resource.duration";
    public static final String httpRequestResendCount = "http.request.resend_count";
    public static final String httpRequestBodySize = "http.request.body.size";
    /**
     * The value begins with "process.", not "resource.", despite where it is declared.
     */
    public static final String processMemoryUtilization = "process.memory.utilization";

    public static final String httpRequestSize = "http.request.size";
    public static final String viewId = "view.id";

    public static final String httpResponseBodySize = "http.response.body.size";
    // view property
    public static final String viewName = "view.name";
    public static final String resourceSize = "resource.size";

    /**
     * viewViewType ("view.view_type") and viewType ("view.type") are two different keys; using one
     * in place of the other stores the value under the wrong key.
     */
    public static final String viewViewType = "view.view_type";

    public static final String resourceDnsDuration = "resource.dns_duration";
    public static final String viewType = "view.type";

    public static final String resourceConnectDuration = "resource.conntect_duration";
    public static final String viewLoadEvent = "view.load.event";

    public static final String resourceSslDuration = "resource.ssl_duration";

    public static final String viewTimeSpent = "view.time_spent";

    public static final String resourceRedirectDuration = "resource.redirect_duration";
    public static final String screenIsCustom = "screen.is_custom";
    public static final String resourceDownloadDuration = "resource.download_duration";

    public static final String viewUrl = "view.url";
    /**
     * Nests one level deeper than the other duration keys: "first_byte" is its own segment,
     * followed by ".duration".
     */
    public static final String resourceFirstByteDuration = "resource.first_byte.duration";
    public static final String viewReferrer = "view.referrer";
    public static final String resourceTraceId = "resource.trace_id";

    public static final String viewLoadingType = "view.loading_type";

    public static final String resourceRequestTraceHeader = "resource.request.trace.header";
    public static final String viewFirstContentfulPaint = "view.first_contentful_paint";
    public static final String resourceResponseTraceHeader = "resource.response.trace.header";

    public static final String viewFirstPaint = "view.first_paint";
    public static final String resourceTraceData = "resource.trace_data";
    public static final String viewFirstInputDelay = "view.first_input_delay";

    /**
     * From here on, exception keys are interleaved with view and action keys; all of their values
     * start with "exception.".
     */
    public static final String exceptionEscaped = "exception.escaped";
    public static final String viewFirstInputTime = "view.first_input_time";
    public static final String exceptionTypeName = "exception.type";
    public static final String viewCumulativeLayoutShift = "view.cumulative_layout_shift";

    public static final String exceptionSubtype = "exception.subtype";
    public static final String viewDomInteractive = "view.dom_interactive";

    public static final String exceptionName = "exception.name";
    public static final String viewDomContentLoaded = "view.dom_content_loaded";

    public static final String exceptionCausedBy = "exception.caused_by";
    public static final String viewDomComplete = "view.dom_complete";

    public static final String exceptionStack = "exception.stack";

    public static final String actionTypeName = "action.type";
    /**
     * Each group has its own snapshots key (exception, action, longTask and custom), told apart by
     * the prefix.
     */
    public static final String exceptionSnapshots = "exception.snapshots";
    public static final String actionName = "action.name";
    public static final String exceptionMessage = "exception.message";

    public static final String actionMethodInfo = "action.method_info";
    public static final String exceptionThreadId = "exception.thread_id";
    public static final String actionTargetName = "action.target_name";

    public static final String exceptionBinaryImages = "exception.binary_images";
    public static final String actionIsCustom = "action.is_custom";
    public static final String exceptionLine = "exception.line";
    public static final String actionDuration = "action.duration";

    public static final String exceptionColumn = "exception.column";
    public static final String actionSnapshots = "action.snapshots";
    public static final String exceptionFile = "exception.file";

    public static final String exceptionSource = "exception.source";

    public static final String threadName = "thread.name";

    /**
     * Long-task keys use the camelCase prefix "longTask.", while their segments, such as
     * binary_images, use underscores.
     */
    public static final String longTaskBinaryImages = "longTask.binary_images";


    public static final String longTaskStack = "longTask.stack";
    public static final String longTaskSource = "longTask.source";
    public static final String longTaskTypeName = "longTask.type";
    public static final String longTaskMessage = "longTask.message";
    public static final String longTaskSnapshots = "longTask.snapshots";

    public static final String customTypeName = "custom.type";

    public static final String customName = "custom.name";
    public static final String customValue = "custom.value";
    public static final String customGroup = "custom.group";
    public static final String customSnapshots = "custom.snapshots";
    public static final String customParentType = "custom.parent_type";
    public static final String customProperties = "custom.properties";
    public static final String customLogLevel = "custom.log_level";
    public static final String customLogContent = "custom.log_content";

    /**
     * applicationStart and applicationDuration use "application.", while startIsFirst and
     * startIsSlow use "start.".
     */
    public static final String applicationStart = "application.start";
    public static final String applicationDuration = "application.duration";
    public static final String startIsFirst = "start.is_first";
    public static final String startIsSlow = "start.is_slow";
    public static final String threadMethod = "thread.method";
}
