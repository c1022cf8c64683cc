/*
 * Helpers for Android context work. They decode an encoded image into a density-scaled drawable,
 * store a value under a key resolved by an EventLogger and start a ContextTask for it, pick a
 * resolver by a global flag, truncate strings inside nested lists, and read an attribute from a
 * framework style. cacheAndPreload and verifyAndStore take the same ContextUtils.class monitor, so
 * their store and resolve steps never overlap.
 */
package app.support;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.datastore.preferences.protobuf.l0_2;

import app.codec.TextCodec;
import app.config.GlobalConfig;
import app.errors.ErrorReporter;
import app.resolve.Resolver;
import app.resolvers.ModeResolver;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Drawable 解码、键值持久化及若干通用辅助方法。
 */
public abstract class ContextUtils {

    public static Method cachedMethod;

    /**
     * 将编码字符串解码为图片字节并生成 Drawable
     *
     * @param encodedImage 编码后的图片数据
     * @param hostActivity 宿主 Activity
     * @return 加载成功返回 BitmapDrawable，失败返回 null
     */
    public static BitmapDrawable decodeBitmapDrawable(String encodedImage, Activity hostActivity) {
        // The stream is declared outside the try so the finally block can close it even when
        // decoding fails midway.
        ByteArrayInputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(TextCodec.decode(encodedImage));
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            // The image is treated as drawn for DENSITY_XXHIGH (480 dpi) and scaled to the screen.
            // On a 240 dpi device it is decoded at half size in each dimension.
            decodeOptions.inDensity = DisplayMetrics.DENSITY_XXHIGH;
            decodeOptions.inTargetDensity = hostActivity.getResources().getDisplayMetrics().densityDpi;
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions);
            return new BitmapDrawable(hostActivity.getResources(), bitmap);
        } catch (Throwable e) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * 通过记录器换算出实际键，非空时持久化该值，并启动后台任务处理该键
     *
     * @param appContext 应用上下文
     * @param logger     事件记录器
     * @param key        标识键
     * @param value      待保存的值
     */
    public static synchronized void cacheAndPreload(Context appContext, EventLogger logger, String key, String value) {
        // A null appContext, logger or key returns without storing anything and without starting a
        // thread. A null value is passed on unchanged.
        if (appContext == null || logger == null || key == null) {
            return;
        }
        String effectiveKey = logger.resolveKey(key);
        // The method is already synchronized on ContextUtils.class, so this block reenters the
        // same monitor. The store and thread launch cannot overlap with verifyAndStore.
        synchronized (ContextUtils.class) {
            if (!TextUtils.isEmpty(effectiveKey)) {
                l0_2.e(appContext, effectiveKey, value);
            }
            // The thread starts even when the resolved key is empty and nothing was stored. The
            // task receives effectiveKey, not the caller's key.
            new Thread(new ContextTask(effectiveKey, appContext, 0)).start();
        }
    }

    /**
     * 按全局配置选择解析器解析指定键，解析成功则交由 l0_2 处理该键
     *
     * @param appContext 应用上下文
     * @param key        标识键
     * @return 解析成功返回 true，否则 false
     */
    public static boolean verifyAndStore(Context appContext, String key) {
        synchronized (ContextUtils.class) {
            // A new resolver is built on every call. The global flag chooses between mode 2 and
            // mode 3.
            Resolver resolver = GlobalConfig.getInstance().useModeTwo ? new ModeResolver(2) : new ModeResolver(3);
            try {
                // A null result counts as failure and skips the follow-up call on the key.
                Object resolved = resolver.resolve(null, appContext, key);
                if (null == resolved) {
                    return false;
                }
                l0_2.d(appContext, key);
                return true;
            } catch (Throwable e) {
                // Resolver exceptions are reported and turned into false, so callers only ever see
                // a boolean.
                ErrorReporter.report(e);
                return false;
            }
        }
    }

    /**
     * 截断对象中的字符串至指定最大长度，支持 String、List 类型的递归处理
     *
     * @param maxLength 最大允许长度，Integer.MAX_VALUE 表示不截断
     * @param value     待处理的对象
     * @return 处理后的对象
     */
    public static Object truncateStrings(int maxLength, Object value) {
        // Integer.MAX_VALUE returns the value itself, even for lists. Any other limit copies every
        // list, whether or not something gets truncated.
        if (maxLength != Integer.MAX_VALUE) {
            if (value instanceof List<?>) {
                List<?> list = (List<?>) value;
                // Nested lists are handled recursively. Non-string items such as numbers or maps
                // are kept as they are.
                ArrayList<Object> result = new ArrayList<>(list.size());
                for (Object item : list) {
                    result.add(truncateStrings(maxLength, item));
                }
                return result;
            }
            if (value instanceof String) {
                String str = (String) value;
                // Strings shorter than the limit are kept whole. With maxLength 3, "abcdef"
                // becomes "abc" and "ab" stays "ab". A negative limit makes substring throw
                // StringIndexOutOfBoundsException.
                return str.length() < maxLength ? str : str.substring(0, maxLength);
            }
        }
        return value;
    }

    /**
     * 从 Animation_Activity 样式中读取指定属性对应的资源 ID
     *
     * @param context 当前上下文
     * @param attr    属性 ID
     * @return 获取的资源 ID，失败返回 -1
     */
    public static int getResourceIdFromAttr(Context context, int attr) {
        int[] attrs = new int[]{attr};
        // The attribute is looked up in the framework Animation_Activity style, not in the
        // context's theme.
        TypedArray attributes = context.obtainStyledAttributes(android.R.style.Animation_Activity, attrs);
        int resourceId = attributes.getResourceId(0, -1);
        // recycle() returns the TypedArray to the framework pool. The id is read first, because
        // the array must not be used after this call.
        attributes.recycle();
        return resourceId;
    }
}
