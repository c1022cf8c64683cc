/*
 * Gzip compression and decompression of whole byte arrays in memory, two cached string lookups
 * that share one CachedValues.getOrLoad entry point with different loaders, a check for an su
 * binary, and null-aware Parcelable read and write helpers. The methods are static, keep no state
 * of their own and do not call one another. Each gzip helper copies data through a 4096-byte
 * buffer and closes every stream in its finally block.
 */
package app.support;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.activity.result.ActivityResult;

import app.cache.CachedValues;
import app.cache.ContextValueLoader;
import app.cache.RequestValueLoader;
import app.compat.ParcelableReader;
import app.config.GlobalConfig;
import app.functions.IndexedFunction;
import app.request.Request;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP 压缩/解压、缓存字符串读取、Root 检测及 Parcelable 读写工具。
 */
public abstract class CompressionUtils {

    /**
     * GZIP 压缩一段字节数组
     *
     * @param rawData 待压缩的原始数据
     * @return GZIP 压缩后的字节数组
     * @throws IOException 压缩过程中发生的 IO 异常
     */
    public static byte[] gzipCompress(byte[] rawData) throws IOException {
        // The streams start as null so the finally block can reach them. If a constructor throws,
        // the null close calls raise NullPointerException, and the catch blocks swallow it.
        ByteArrayInputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        GZIPOutputStream gzipOutputStream = null;
        try {
            inputStream = new ByteArrayInputStream(rawData);
            byteArrayOutputStream = new ByteArrayOutputStream();
            gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            // Input is copied in 4096-byte chunks. For example, 10000 input bytes give reads of
            // 4096, 4096 and 1808, and then -1 ends the loop.
            byte[] buffer = new byte[4096];
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    gzipOutputStream.flush();
                    // finish() must come before toByteArray(), because it writes the remaining
                    // deflated data and the gzip trailer. Without it the returned bytes would be
                    // truncated and could not be decompressed.
                    gzipOutputStream.finish();
                    return byteArrayOutputStream.toByteArray();
                }
                gzipOutputStream.write(buffer, 0, read);
            }
        } finally {
            // This runs after the return value has been captured, so closing the streams cannot
            // change the returned array. Close failures are ignored, so only errors from the copy
            // loop reach the caller.
            try {
                inputStream.close();
            } catch (Exception ignore) {
            }
            try {
                byteArrayOutputStream.close();
            } catch (Exception ignore) {
            }
            try {
                gzipOutputStream.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * 通过缓存获取字符串，仅在全局配置开启时生效
     *
     * @param request 请求对象
     * @param context 上下文，可为 null
     * @return 缓存中的字符串，若未开启则返回空字符串
     */
    public static String fetchCachedString(Request request, Context context) {
        // When the flag is off, the method returns an empty string at once and never touches the
        // cache or the context.
        if (!GlobalConfig.getInstance().fetchEnabled) {
            return "";
        }
        // Only the application context is handed to the loader, which may keep it beyond this
        // call; a null context is passed on as null.
        Context appContext = context == null ? null : context.getApplicationContext();
        // The cache result is cast straight to String, so the loader has to produce a String or
        // null.
        return (String) CachedValues.getOrLoad(1, 1L, TimeUnit.DAYS, new IndexedFunction(18),
                new ContextValueLoader(appContext, 0), true, 200L, TimeUnit.MILLISECONDS, request, true);
    }

    /**
     * GZIP 解压缩一段字节数组
     *
     * @param compressedData 待解压的数据
     * @return GZIP 解压缩后的字节数组
     * @throws IOException 解压过程中发生的 IO 异常
     */
    public static byte[] gzipDecompress(byte[] compressedData) throws IOException {
        ByteArrayInputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        GZIPInputStream gzipInputStream = null;
        try {
            inputStream = new ByteArrayInputStream(compressedData);
            // The GZIPInputStream constructor reads the gzip header right away, so input that is
            // not gzip fails here with an IOException. In that case the output stream is still
            // null when the finally block runs.
            gzipInputStream = new GZIPInputStream(inputStream);
            byte[] buffer = new byte[4096];
            byteArrayOutputStream = new ByteArrayOutputStream();
            while (true) {
                // The loop ends only when the inflater reports -1. Output grows with the
                // decompressed size, which can be far larger than compressedData.
                int read = gzipInputStream.read(buffer, 0, 4096);
                if (read == -1) {
                    byteArrayOutputStream.flush();
                    return byteArrayOutputStream.toByteArray();
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (Exception ignore) {
            }
            try {
                gzipInputStream.close();
            } catch (Exception ignore) {
            }
            try {
                inputStream.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * This uses the same cache entry point as fetchCachedString, with a RequestValueLoader instead
     * of a ContextValueLoader. It has no global flag guard, so it always goes to the cache.
     */
    public static String fetchLatestString(Request request, Context context) {
        Context appContext = context == null ? null : context.getApplicationContext();
        return (String) CachedValues.getOrLoad(3, 1L, TimeUnit.DAYS, new IndexedFunction(20),
                new RequestValueLoader(request, appContext), true, 3L, TimeUnit.SECONDS, request, false);
    }

    /**
     * 判断常见目录中是否存在 su 文件
     *
     * @return 找到返回 true，否则或检测出错时返回 false
     */
    public static boolean isRooted() {
        // Each directory ends with a slash, so appending "su" forms a full path such as
        // /system/xbin/su.
        String[] checkLocations = {"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/"};
        try {
            for (String location : checkLocations) {
                // The first directory that contains a file named su returns true. A
                // SecurityException or any other failure while checking ends the scan with false.
                if (new File(location + "su").exists()) {
                    return true;
                }
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * 从 {@link Bundle} 中读取 {@link ActivityResult}。
     *
     * @param bundle 数据容器
     * @param key    键
     * @return 读取到的对象，类型不匹配或不存在时返回 null
     */
    public static Object getParcelableResult(Bundle bundle, String key) {
        // On API 34 and later the read is delegated to ParcelableReader. Below that, the untyped
        // getParcelable is used, and the result is filtered by a runtime type check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return ParcelableReader.read(bundle, key);
        }
        Class<ActivityResult> resultClass = ActivityResult.class;
        Parcelable parcelable = bundle.getParcelable(key);
        // A value of any other Parcelable type, or a missing key, gives null rather than a
        // ClassCastException.
        if (resultClass.isInstance(parcelable)) {
            return parcelable;
        }
        return null;
    }

    /**
     * 将可空的 {@link Parcelable} 对象写入 {@link Parcel}，先写入标记位（1 表示非 null，0 表示 null）。
     *
     * @param parcel     目标 Parcel
     * @param parcelable 要写入的对象，可为 null
     */
    public static void writeNullableParcelable(Parcel parcel, Parcelable parcelable) {
        if (parcelable != null) {
            // A reader must first read this int flag and only read the object when it is 1. The
            // order of flag then payload has to match on both sides. The flags argument is always
            // 0.
            parcel.writeInt(1);
            parcelable.writeToParcel(parcel, 0);
        } else {
            parcel.writeInt(0);
        }
    }
}
