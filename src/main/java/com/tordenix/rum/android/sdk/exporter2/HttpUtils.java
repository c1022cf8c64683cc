/*
 * Sends gzip-compressed JSON as HTTP POST requests through one shared OkHttp client. postAsync
 * queues the request and reports the outcome through an OtlpHttpSpanExporter.ResultCallback on
 * OkHttp's own thread. postWithRetry blocks its caller and repeats the same request with
 * exponential backoff and jitter until it gets a 2xx response or the thread is interrupted. Both
 * methods build the body with gzipRequestBody and recreate the client if the static field has been
 * set to null.
 */
package com.tordenix.rum.android.sdk.exporter2;

import okhttp3.ResponseBody;
import com.tordenix.rum.android.sdk.json.JsonObject;
import com.tordenix.rum.android.sdk.json.JsonUtil;

import com.tordenix.rum.android.sdk.exporter.OtlpHttpSpanExporter;
import com.tordenix.rum.android.sdk.log.Logger;

import okhttp3.MediaType;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import java.util.concurrent.TimeUnit;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;


import okio.BufferedSink;






import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Objects;
import java.util.zip.GZIPOutputStream;

public class HttpUtils {


    public static final String HTTP_GET = "GET";
    public static final String HTTP_PUT = "PUT";
    public static final String HTTP_POST = "POST";
    public static final String HTTP_DELETE = "DELETE";
    public static final String HTTP_HEAD = "HEAD";

    /**
     * Shared by all requests: 10 s connect timeout and 60 s read timeout. Recreated lazily by both
     * post methods if it is null.
     */
    public static OkHttpClient client = createClient();

    /**
     * 发送异步 POST 请求，并处理响应结果。
     *
     * @param url         请求的 URL 地址。
     * @param headers     请求头，以键值对形式提供。
     * @param jsonObject  要发送的 JSON 数据对象。
     * @param callback    用于接收请求结果的回调接口。
     * @return 请求加入发送队列后始终返回 true。
     */
    public static boolean postAsync(String url, Map<String, String> headers,
                                    JsonObject jsonObject, OtlpHttpSpanExporter.ResultCallback callback) {
        // Serializes the JSON a second time only for the log. The body sent is a separate,
        // compressed serialization.
        Logger.debug("HttpUtils","Request body : " + JsonUtil.toJson(jsonObject));


        // Null when jsonObject is null or compression fails. OkHttp rejects a POST without a body,
        // so the JSON must be non-null.
        RequestBody body = gzipRequestBody(jsonObject);
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.method(HTTP_POST, body);
        builder.header("User-Agent", "Android OkHttpClient");
        builder.header("Br-Content-Encoding", "gzip");

        // 设置请求头
        if (headers != null) {
            // Applied after the defaults with header(), which replaces a value with the same name,
            // so callers can override User-Agent. Entries with a null key or value are skipped.
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    builder.header(entry.getKey(), entry.getValue());
                }
            }
        }

        if(client == null){
            client = createClient();
        }

        Request request = builder.build();
        // 创建请求对象
        Call call = client.newCall(request);

        // OkHttp calls these methods on its dispatcher thread, not on the thread that called
        // postAsync.
        Callback responseCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error("HttpUtils","Network error occurred: %s", e.getMessage());
                if (callback != null) {
                    // On a network failure the result is null and the error is the exception's
                    // message.
                    callback.onResult(null, e.getLocalizedMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int responseCode = response.code();
                // Only 2xx counts as success. For example, 204 succeeds with an empty or short
                // body, and 304 goes to the error branch.
                boolean success = responseCode >= 200 && responseCode < 300;
                // 异步调用成功
                if (success) {
                    ResponseBody responseBody = response.body();
                    String result = "";
                    if (responseBody != null) {
                        // 获取响应体的数据源，读取完毕后关闭
                        result = responseBody.string();

                    }
                    // 记录成功的响应结果
                    Logger.debug("HttpUtils","config body: %s", result);

                    if (callback != null) {
                        // 调用回调，传递成功结果
                        callback.onResult(result, null);
                    }
                } else {
                    Logger.warning("HttpUtils","The request was not successful. Status code: %d", responseCode);
                    // Closes the response here because the body is not read. The callback's error
                    // is the status code as text, such as "503".
                    response.close();
                    if (callback != null) {
                        // 回调中传递错误信息，包含状态码和消息
                        callback.onResult(null, String.valueOf(responseCode));
                    }
                }
            }
        };

        // 将请求加入异步队列
        call.enqueue(responseCallback);

        // True means the call was queued, not that it was delivered.
        return true;

    }




    /**
     * 构建HTTP请求体。
     *
     * @param json 包含请求数据的json对象。
     * @return 构建好的HTTP请求体。
     */
    public static RequestBody buildRequestBody(JsonObject json) {
        return gzipRequestBody(json);
    }

    /**
     * 创建一个新的HTTP客户端。
     *
     * @return HTTP客户端实例。
     */
    public static OkHttpClient createClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10L, TimeUnit.SECONDS); // 设置连接超时（秒）
        builder.readTimeout(60L, TimeUnit.SECONDS); // 设置读取超时（秒）


        return builder.build();
    }

    /**
     * Compresses the whole JSON into memory once. writeTo writes the same byte array on every
     * call, so the body can be sent again when a request is retried.
     */
    public static RequestBody gzipRequestBody(JsonObject json) {
        if (json == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The gzip stream must be closed before toByteArray, since closing writes the gzip
            // trailer. Reading earlier would give incomplete data.
            try (OutputStream gzipStream = new GZIPOutputStream(out)) {
                gzipStream.write(JsonUtil.toJson(json).getBytes());
            }
            byte[] data = out.toByteArray();

            return new RequestBody() {
                @Override
                public MediaType contentType() {
                    return MediaType.parse("application/json; charset=utf-8");
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    sink.write(data);
                }
            };
        } catch (Exception e) {
            Logger.error("HttpUtils","Error compressing request body: " + e.getMessage());
            // Returns null on any failure, just as it does for null input.
            return null;
        }
    }

    /**
     * Blocks the calling thread and retries without limit until a 2xx response, which returns
     * true, or until the thread is interrupted, which returns false. Call it only from a thread
     * that may block.
     */
    public static boolean postWithRetry(String url, Map<String, String> headers, JsonObject jsonObject) {
        RequestBody body = gzipRequestBody(jsonObject);

        Logger.debug("HttpUtils", "Request body : " + JsonUtil.toJson(jsonObject));
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.method(HTTP_POST, body);
        builder.header("User-Agent", "Android OkHttpClient");
        builder.header("Content-Encoding", "gzip");
        if(headers != null){
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if(entry.getKey() != null && entry.getValue() != null){
                    builder.header(entry.getKey(), entry.getValue());
                }
            }
        }

        if(client == null){
            client = createClient();
        }




        // Counts backoff steps, not attempts. It stops growing at 6, as set by waitBeforeRetry.
        int retryCount = 0;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Each attempt builds a new Request from the same builder and the same compressed
                // body.
                Request request = builder.build();
                Call call = client.newCall(request);

                // Try-with-resources closes every response, including failed ones, before the next
                // attempt.
                try (Response response = call.execute()) {
                    int responseCode = response.code();
                    boolean success = responseCode >= 200 && responseCode < 300;
                    if (success) {
                        return true;
                    } else {
                        // For a non-2xx status, the log text is the response's status message.
                        retryCount = waitBeforeRetry(retryCount, response.message());
                    }
                }
            } catch (IOException e) {
                retryCount = waitBeforeRetry(retryCount, e.getMessage());
            }
        }
        return false;
    }

    /**
     * Sleeps, then returns the next retry count. An interrupt is re-flagged on the thread, so the
     * caller stops retrying.
     */
    public static int waitBeforeRetry(int retryCount, String errorMessage) {
        // Example: retry 0 sleeps 1000–1200 ms, and retry 5 sleeps 32000–38400 ms and returns 6.
        long backoffMillis = backoffMillis(retryCount);
        try {
            Thread.sleep(backoffMillis);
        } catch (InterruptedException interruptedException) {
            // Re-flags the interrupt that sleep cleared, so the while check in postWithRetry sees
            // it and stops.
            Thread.currentThread().interrupt();
        }

        Logger.warning("HttpUtils",
                "doHttpPostWithRetry error occurred, retrying  after " + backoffMillis + "ms, " + errorMessage);
        // Once the backoff reaches 64000 ms (from count 6 up), the count stays the same, so each
        // wait stays between 64 and 76.8 seconds.
        if (backoffMillis < 64000) {
            retryCount++;
        }
        return retryCount;
    }

    public static long backoffMillis(int retryCount) {
        // The base is 2^retryCount seconds, and random jitter of 0 up to 20% of it is added on
        // top.
        long backoffMillis = (long) (Math.pow(2, retryCount) * 1000);
        return backoffMillis + (long) (Math.random() * (backoffMillis * 0.2));
    }
}
