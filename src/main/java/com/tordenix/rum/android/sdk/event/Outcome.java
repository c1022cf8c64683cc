package com.tordenix.rum.android.sdk.event;

/**
 * 表示处理过程的结果
 */
public class Outcome {

    /** 指示操作是否成功 */
    public final boolean success;

    /** 错误信息 */
    public final String error;

    /** 响应数据 */
    public final String data;

    /**
     * @param success 指示操作是否成功
     * @param error 错误信息
     * @param data 响应数据
     */
    public Outcome(boolean success, String error, String data) {
        // The constructor accepts any combination of flag, error and data.
        this.success = success;
        this.error = error;
        this.data = data;
    }

    /**
     * 创建一个表示失败状态的操作结果
     * @param error 失败原因的描述
     * @return 表示失败状态的操作结果
     */
    public static Outcome failure(String error) {
        // data stays null on failure.
        return new Outcome(false, error, null);
    }

    /**
     * 创建一个表示成功状态的操作结果
     * @param data 成功响应数据
     * @return 表示成功状态的操作结果
     */
    public static Outcome success(String data) {
        // error stays null on success.
        return new Outcome(true, null, data);
    }

    /**
     * 获取错误信息
     * @return 错误信息
     */
    public String getError() {
        return error;
    }

    /**
     * 获取响应数据
     * @return 响应数据
     */
    public String getData() {
        return data;
    }

    /**
     * 获取操作是否成功
     * @return 操作是否成功
     */
    public boolean isSuccess() {
        return success;
    }
}
