/*
 * Keeps the SDK's settings in one shared Options object, which getInstance returns from the nested
 * OptionsHolder class. Callers store app identity, endpoint, user, view, network, session and
 * logging values through setters and read them back through getters. A few setters do more than
 * assign: setEndpoint parses the URL and splits out its authority and scheme, setLogLevel also
 * updates Logger, and the extra and attribute helpers merge maps. getAppVersion falls back to
 * reading the stored context, so it depends on what setContext last stored.
 */
package com.tordenix.rum.android.sdk.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.model.ResponseData;
import com.tordenix.rum.android.sdk.util.Utils;
import com.tordenix.rum.logger.LoggerLevelEnum;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.tordenix.rum.android.sdk.json.JsonUtil;

public class Options {
    public String appKey;
    public String appName;
    public String appChannel;
    public String appFramework;
    public Context context;
    public String appVersion;
    public String deviceId;
    /**
     * Holds the URL authority parsed by setEndpoint, which is the host plus the port when one is
     * given, not a full URL; it is null until an endpoint parses.
     */
    public String endpointHost;
    /**
     * Default until setEndpoint succeeds; setEndpoint then replaces it with the URL's own
     * protocol.
     */
    public String endpointScheme = "https";
    public String appPackage;
    public String platform = "android";
    public String userName;
    public String lastUserName;
    public String lastUserTags;
    public String lastViewId;
    public String lastViewName;
    public String environment;
    public String lastProperties;
    public String lastNetModel;
    public String lastNetIp;

    /**
     * Both flags start false: stopped explicitly, and enabled through the Java default for boolean
     * fields.
     */
    public boolean stopped = false;
    public String workspace;
    public boolean enabled;

    /**
     * attributes may be the caller's own map (from setAttributes) or a HashMap created by
     * addAttributes. extraAttributes is created, as an insertion-ordered map, only by putExtra or
     * replaceExtra.
     */
    public Map<String, Object> attributes;
    public Map<String, Object> extraAttributes;
    public ResponseData rumConfig;
    public LoggerLevelEnum logLevel;
    public String userId;
    public String lastSessionId;
    public String lastUserId;
    /**
     * Holder idiom: the JVM creates instance once, when OptionsHolder is first initialized, and
     * class initialization makes that creation thread-safe without explicit locks.
     */
    public static class OptionsHolder {
        /**
         * The lint warning is suppressed because the shared instance keeps a Context reachable
         * from a static field.
         */
        @SuppressLint("StaticFieldLeak")
        public static final Options instance = new Options();
        public static Options getInstance() {
            return instance;
        }
    }

    public static Options getInstance() {
        return OptionsHolder.getInstance();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getWorkspace() {
        return workspace;
    }

    public void setWorkspace(String workspace) {
        this.workspace = workspace;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getEnvironment() {
        return environment;
    }

    public String getAppChannel() {
        return appChannel;
    }

    public void setAppFramework(String appFramework) {
        this.appFramework = appFramework;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAppChannel(String appChannel) {
        this.appChannel = appChannel;
    }

    public String getPlatform() {
        return platform;
    }

    public Context getContext() {
        return context;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * An empty or null appVersion falls back to the app's version name from the current context.
     * The result is stored, so later calls skip the lookup.
     */
    public String getAppVersion() {
        if (TextUtils.isEmpty(appVersion)) {
            appVersion = Utils.getAppVersion(context);
        }
        return appVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getEndpointHost() {
        return endpointHost;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /**
     * On empty input, a URL with no host or a parse error, the error is logged, and endpointHost
     * and endpointScheme keep their previous values.
     */
    public void setEndpoint(final String endpoint) {
        if (TextUtils.isEmpty(endpoint)) {
            Logger.error("Options", "setEndpoint error: endpoint is null or empty");
            return;
        }

        // 确保URL有协议前缀
        String normalizedEndpoint = endpoint;
        try {
            if (!endpoint.matches("^(http://|https://).*")) {
                normalizedEndpoint = "https://" + endpoint;
            }

            URL url = new URL(normalizedEndpoint);
            String host = url.getHost();

            // 验证主机名不为空
            if (TextUtils.isEmpty(host)) {
                Logger.error("Options", "setEndpoint error: invalid domain in URL: " + normalizedEndpoint);
                return;
            }

            this.endpointHost = url.getAuthority(); this.endpointScheme = url.getProtocol();

        } catch (MalformedURLException e) {
            Logger.error("Options", "setEndpoint error: malformed URL: " + normalizedEndpoint, e);
        } catch (Exception e) {
            Logger.error("Options", "setEndpoint unexpected error: " + normalizedEndpoint, e);
        }
    }

    public void setLogLevel(LoggerLevelEnum level) {
        this.logLevel = level;
        // Also applied to Logger right away, so logging changes without a restart.
        Logger.setLevel(level);
    }

    /**
     * Merges into the existing map. A repeated key gets the new value but keeps its first position
     * in the LinkedHashMap. A null map is ignored.
     */
    public void putExtra(Map<String, Object> extra) {
        if(extra == null) return;
        if(this.extraAttributes == null) {
            this.extraAttributes = new LinkedHashMap<String, Object>();
        }
        this.extraAttributes.putAll(extra);
    }

    /**
     * Unlike putExtra, this first drops all earlier entries. A null map is ignored and leaves the
     * existing entries in place instead of clearing them.
     */
    public void replaceExtra(Map<String, Object> extra) {
        if(extra == null) return;
        if(this.extraAttributes == null) {
            this.extraAttributes = new LinkedHashMap<String, Object>();
        }
        this.extraAttributes.clear();
        this.extraAttributes.putAll(extra);
    }

    /**
     * Stores the given map itself, so later changes by the caller, and later addAttributes calls,
     * act on that same map. A null map leaves the current map unchanged.
     */
    public void setAttributes(Map<String, Object> attributes) {
        if(attributes != null) {
            this.attributes = attributes;
        }
    }

    /**
     * The map is created before the null check, so even a call with null leaves attributes
     * non-null (an empty HashMap).
     */
    public void addAttributes(Map<String, Object> attributes) {
        if(this.attributes == null) {
            this.attributes = new HashMap<>();
        }
        if(attributes != null) {
            this.attributes.putAll(attributes);
        }
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setLastUserName(String lastUserName) {
        this.lastUserName = lastUserName;
    }

    public String getLastUserName() {
        return lastUserName;
    }

    public void setLastUserTags(String lastUserTags) {
        this.lastUserTags = lastUserTags;
    }

    public String getLastUserTags() {
        return lastUserTags;
    }

    public void setLastViewId(String lastViewId) {
        this.lastViewId = lastViewId;
    }

    public void setLastViewName(String lastViewName) {
        this.lastViewName = lastViewName;
    }

    public String getLastViewId() {
        return lastViewId;
    }

    public String getLastViewName() {
        return lastViewName;
    }

    public void setLastNetIp(String lastNetIp) { this.lastNetIp = lastNetIp;}
    public void setLastNetModel(String lastNetModel) { this.lastNetModel = lastNetModel;}

    public String getLastNetIp() {
        return lastNetIp;
    }

    public void setLastProperties(String lastProperties) {
        this.lastProperties = lastProperties;
    }

    public String getLastNetModel() {
        return lastNetModel;
    }

    public String getLastProperties() {
        return lastProperties;
    }

    public void setLastSessionId(String lastSessionId) {
        this.lastSessionId = lastSessionId;
    }

    public String getLastSessionId() {
        return lastSessionId;
    }

    public void setLastUserId(String lastUserId) {
        this.lastUserId = lastUserId;
    }

    public String getLastUserId() {
        return lastUserId;
    }

    public LoggerLevelEnum getLogLevel() {
        return logLevel;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * Passes attributes to JsonUtil as it is; before any setAttributes or addAttributes call, that
     * value is null.
     */
    public String getAttributesJson() {
        return JsonUtil.toJson(attributes);
    }

    public void setRumConfig(ResponseData rumConfig) {
        this.rumConfig = rumConfig;
    }

    public ResponseData getRumConfig() {
        return rumConfig;
    }

    /**
     * Returns null until putExtra or replaceExtra has created the map; after that, even an emptied
     * map is serialized.
     */
    public String getExtraJson() {
        if(extraAttributes == null) {
            return null;
        }
        return JsonUtil.toJson(extraAttributes);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
