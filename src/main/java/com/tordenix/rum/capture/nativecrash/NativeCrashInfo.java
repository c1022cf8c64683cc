/*
 * Holds one parsed native crash: the crash reason, address and assertion, the requesting thread,
 * timestamps, OS, CPU and GPU details, and stack traces stored as a list of string maps. The class
 * has only a no-argument constructor, with a getter and setter for each field. Most getters return
 * the field as stored. getStackTraces also caps the traces at a size limit and may replace the
 * list the object holds. The class is Serializable with a fixed version UID.
 */
package com.tordenix.rum.capture.nativecrash;

import com.tordenix.rum.android.sdk.common.RumConstants;
import com.tordenix.rum.android.sdk.json.JsonUtil;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NativeCrashInfo implements Serializable {

    /**
     * Fixed so that serialized forms stay readable after the class is recompiled, as long as the
     * fields remain compatible.
     */
    private static final long serialVersionUID = -5422447670155283747L;

    private String assertion;
    private String crashReason;
    /**
     * CrashType and SubCrashType start as "crash" and "native" and change only through their
     * setters.
     */
    private String CrashType = "crash";
    private String SubCrashType = "native";
    private long crashAddress;
    /**
     * reportNativeCrash records this int as both the thread id and the thread name.
     */
    private int requestingThread;
    private long timeDateStamp;
    private long processCreateTime;
    private String os;
    private String osVersion;
    private String cpu;
    private String cpuInfo;
    private int cpuCount;
    private String glVersion;
    private String glVendor;
    private String glRenderer;
    private String threads;
    /**
     * Each map is one stack trace with string keys and values. The field is null until
     * setStackTraces is called, and getStackTraces may replace it with a shortened list.
     */
    private ArrayList<HashMap<String, String>> stackTraces;

    /**
     * Leaves every field at its default: numbers at zero, strings and stackTraces null, and the
     * two type fields at their initial strings.
     */
    public NativeCrashInfo() {

    }

    public String getAssertion() {
        return assertion;
    }

    public String getCpu() {
        return cpu;
    }

    public int getCpuCount() {
        return cpuCount;
    }

    public String getCpuInfo() {
        return cpuInfo;
    }

    public long getCrashAddress() {
        return crashAddress;
    }

    public String getCrashReason() {
        return crashReason;
    }

    public String getCrashType() {
        return CrashType;
    }

    public String getGlRenderer() {
        return glRenderer;
    }

    public String getGlVendor() {
        return glVendor;
    }

    public String getGlVersion() {
        return glVersion;
    }

    public String getOs() {
        return os;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public long getProcessCreateTime() {
        return processCreateTime;
    }

    public int getRequestingThread() {
        return requestingThread;
    }

    /**
     * Never returns null; when unset, it returns a new empty list. If the JSON form is under
     * RumConstants.maxLogBytes (1,024,000) characters, the list is returned as is. Otherwise only
     * the leading traces are kept while the running sum of their value bytes stays below
     * 1,024,000. Keys are not counted. For example, traces of 600,000 and 500,000 bytes sum to
     * 1,100,000, so only the first is kept.
     */
    public ArrayList<HashMap<String, String>> getStackTraces() {
        if (stackTraces == null) {
            // The empty list is not stored in the field, so anything added to it is lost.
            return new ArrayList<>();
        }

        // The whole list is serialized once, only to measure it. This check counts JSON
        // characters, while the trimming below counts value bytes.
        String jsonData = JsonUtil.toJson(stackTraces);
        if (jsonData.length() < RumConstants.maxLogBytes) {
            return stackTraces;
        } else {
            ArrayList<HashMap<String, String>> truncatedList = new ArrayList<>();
            int totalSize = 0;
            for (HashMap<String, String> stackTrace : stackTraces) {
                int stackTraceSize = 0;
                for (Map.Entry<String, String> entry : stackTrace.entrySet()) {
                    if (entry.getValue() != null) {
                        // getBytes uses the platform default charset, so a non-ASCII character can
                        // add more than one byte.
                        stackTraceSize += entry.getValue().getBytes().length;
                    }
                }

                totalSize += stackTraceSize;

                // The loop stops at the first trace that brings the sum to the limit, so later
                // traces are dropped even if they are smaller. For example, values of 400,000,
                // 700,000 and 100,000 bytes keep only the first trace.
                if (totalSize >= RumConstants.maxLogBytes) {
                    Log.e("NativeCrashInfo", "Content exceeds 1MB limit, discarding remaining stack traces.");
                    break;
                } else {
                    // A trace is kept only if the running sum, including its own bytes, is still
                    // below the limit.
                    truncatedList.add(stackTrace);
                }
            }

            // Replacing the field makes the cut lasting: later calls, toString and serialization
            // see only the shortened list.
            stackTraces = truncatedList;
            return  stackTraces;
        }
    }

    public String getSubCrashType() {
        return SubCrashType;
    }

    public String getThreads() {
        return threads;
    }

    public long getTimeDateStamp() {
        return timeDateStamp;
    }

    public void setAssertion(String assertion) {
        this.assertion = assertion;
    }

    public void setCpu(String cpu) {
        this.cpu = cpu;
    }

    public void setCpuCount(int cpuCount) {
        this.cpuCount = cpuCount;
    }

    public void setCpuInfo(String cpuInfo) {
        this.cpuInfo = cpuInfo;
    }

    public void setCrashAddress(long crashAddress) {
        this.crashAddress = crashAddress;
    }

    public void setCrashReason(String crashReason) {
        this.crashReason = crashReason;
    }

    public void setCrashType(String crashType) {
        CrashType = crashType;
    }

    public void setGlRenderer(String glRenderer) {
        this.glRenderer = glRenderer;
    }

    public void setGlVendor(String glVendor) {
        this.glVendor = glVendor;
    }

    public void setGlVersion(String glVersion) {
        this.glVersion = glVersion;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setProcessCreateTime(long processCreateTime) {
        this.processCreateTime = processCreateTime;
    }

    public void setRequestingThread(int requestingThread) {
        this.requestingThread = requestingThread;
    }

    public void setStackTraces(ArrayList<HashMap<String, String>> stackTraces) {
        this.stackTraces = stackTraces;
    }

    public void setSubCrashType(String subCrashType) {
        SubCrashType = subCrashType;
    }

    public void setThreads(String threads) {
        this.threads = threads;
    }

    public void setTimeDateStamp(long timeDateStamp) {
        this.timeDateStamp = timeDateStamp;
    }

    @Override
    public String toString() {
        // Prints stackTraces as the field stands, without the trimming in getStackTraces, and
        // leaves out SubCrashType.
        return "NativeCrashInfo{" +
                "CrashType='" + CrashType + '\'' +
                ", crashReason='" + crashReason + '\'' +
                ", crashAddress=" + crashAddress +
                ", assertion='" + assertion + '\'' +
                ", requestingThread=" + requestingThread +
                ", timeDateStamp=" + timeDateStamp +
                ", processCreateTime=" + processCreateTime +
                ", os='" + os + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", cpu='" + cpu + '\'' +
                ", cpuInfo='" + cpuInfo + '\'' +
                ", cpuCount=" + cpuCount +
                ", glVersion='" + glVersion + '\'' +
                ", glVendor='" + glVendor + '\'' +
                ", glRenderer='" + glRenderer + '\'' +
                ", threads='" + threads + '\'' +
                ", stackTraces=" + stackTraces +
                '}';
    }
}
