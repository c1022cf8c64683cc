package com.tordenix.rum.android.sdk.anr;

import com.tordenix.rum.android.sdk.e.StringBuilderFactory;

/**
 * ANR 信息模型类，封装 ANR 告警的相关信息
 * 包括时间戳、进程信息、线程堆栈、系统资源等
 */
public class AnrInfo {
    /** ANR 发生的时间戳（毫秒） */
    public long timestamp;

    /** 应用进程名 */
    public String processName;

    /** 进程 ID */
    public int pid;

    /**
     * Fields without getters, from here down, are read and written directly as public fields.
     */
    public String timezone;

    /** 会话 ID */
    public String sessionId;

    public String locale;

    /** 设备信息 */
    public String deviceInfo;

    /** CPU 信息 */
    public String cpuInfo;

    /** 内存信息 */
    public String memoryInfo;

    /** 网络信息 */
    public String networkInfo;

    /** ANR 摘要信息 */
    public String summary = "";

    public String deviceModel;
    public String osVersion;

    public String appVersion;
    public String buildId;

    public String userId;

    public String extra;

    /**
     * Default type label. summary also starts as "" rather than null, unlike the other strings.
     */
    public String anrType = "ApplicationNotResponding";

    /** 线程堆栈信息 */
    public String threadDump;


    /**
     * 设置会话 ID
     *
     * @param sessionId 会话 ID
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * 返回 CPU 信息
     *
     * @return CPU 信息字符串
     */
    public String getCpuInfo() {
        return cpuInfo;
    }

    /**
     * 返回内存信息
     *
     * @return 内存信息字符串
     */
    public String getMemoryInfo() {
        return memoryInfo;
    }

    /**
     * 返回 ANR 摘要信息
     *
     * @return ANR 摘要信息字符串
     */
    public String getSummary() {
        return summary;
    }

    /**
     * 返回 ANR 类型
     * 默认值为 "ApplicationNotResponding"
     *
     * @return ANR 类型字符串
     */
    public String getAnrType() {
        return anrType;
    }

    /**
     * 返回 ANR 发生时的进程 ID
     *
     * @return 进程 ID
     */
    public int getPid() {
        return pid;
    }

    /**
     * 返回 ANR 发生时的进程名称
     *
     * @return 进程名称字符串
     */
    public String getProcessName() {
        return processName;
    }

    /**
     * 返回会话 ID
     *
     * @return 会话 ID 字符串
     */
    public String getSessionId() {
        return sessionId;
    }

    public String getNetworkInfo() {
        return networkInfo;
    }

    /**
     * 返回线程堆栈信息
     *
     * @return 线程堆栈信息字符串
     */
    public String getThreadDump() {
        return threadDump;
    }

    /**
     * 返回 ANR 发生的时间戳
     *
     * @return ANR 发生的时间戳（毫秒）
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * 返回 ANR 信息的字符串表示形式
     * 包含时间戳、进程信息、线程堆栈、CPU 和内存信息的摘要
     *
     * @return ANR 信息的字符串表示
     */
    @Override
    public String toString() {
        // Prints only timestamp, process, pid, thread dump, CPU and memory. Session, network,
        // device and summary are left out. Null fields print as "null", and the thread dump is
        // embedded unescaped, so the output can span many lines.
        return StringBuilderFactory.newBuilder("ANRInfo{\ntimestamp=").append(timestamp)
                .append(",\nprocessName='").append(processName)
                .append("',\npid=").append(pid)
                .append(",\nthreadDump='").append(threadDump)
                .append("',\ncpuInfo='").append(cpuInfo)
                .append("',\nmemoryInfo='").append(memoryInfo).append("'\n")
                .append('}')
                .toString();
    }


    /**
     * 获取设备信息
     *
     * @return 设备信息字符串
     */
    public String getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * With setSessionId, one of only two setters; every other field is assigned directly.
     */
    public void setNetworkInfo(String networkInfo) {
        this.networkInfo = networkInfo;
    }
}
