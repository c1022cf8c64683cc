/*
 * Helpers built around a Request's logger, plus a few standalone utilities. Each logging method
 * returns at once for a null request, then formats its text and hands it to record or
 * recordDetail. The two save methods resolve a key through the logger; saveValue also starts the
 * background task through ContextUtils. The standalone utilities derive an IV from a seed, look a
 * name up in system properties and then the environment, test HTTP methods, and build stepped or
 * half-open integer spans.
 */
package app.support;

import android.content.Context;
import android.text.TextUtils;

import androidx.datastore.preferences.protobuf.l0_2;

import com.pichillilorenzo.flutter_inappwebview_android.webview.a_2;

import app.errors.ErrorReporter;
import app.filters.EntryKeyFilter;
import app.mappers.EntryValueMapper;
import app.request.Request;
import app.span.IntSpan;
import app.span.SteppedSpan;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Properties;

import javax.crypto.Cipher;

/**
 * 事件记录、键值保存、IV 生成、属性查找及整数区间辅助方法。
 */
public abstract class DiagnosticsKt {

    /**
     * 通过请求的记录器换算出键，并保存对应的值。
     *
     * @param request 请求对象
     * @param context 应用 Context
     * @param name    原始键名
     * @param value   待保存的值
     */
    public static synchronized void saveSecureValue(Request request,
                                                    Context context, String name, String value) {
        if (context == null || request == null) {
            return;
        }
        try {
            // Unlike saveValue, this starts no background task and does not skip empty keys. Any
            // failure, including a null logger, is reported instead of thrown.
            l0_2.e(context, request.logger.resolveKey(name), value);
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * 以 "biz" 类型记录一条事件。
     *
     * @param request 请求对象
     * @param content 事件内容
     */
    public static void logBizEvent(Request request, String content) {
        if (request == null) {
            return;
        }
        request.logger.record("biz", content);
    }

    /**
     * 以 "first|second" 的形式记录一条事件。
     *
     * @param request    请求对象
     * @param fixedKey   事件类型
     * @param firstPart  前半部分
     * @param secondPart 后半部分
     */
    public static void logPair(Request request, String fixedKey, String firstPart, String secondPart) {
        if (request == null) {
            return;
        }
        // A char is added to a String here, so the result is text such as "a|b". A null part
        // appears as "null".
        request.logger.record(fixedKey, firstPart + '|' + secondPart);
    }

    /**
     * 记录一条异常事件。
     *
     * @param request   请求对象
     * @param type      事件类型
     * @param key       事件键名
     * @param throwable 异常
     */
    public static void logException(Request request, String type, String key, Throwable throwable) {
        if (request == null) {
            return;
        }
        request.logger.recordDetail(type, key, EventLogger.describe(throwable));
    }

    /**
     * 以 "biz" 类型记录异常，值为 message + ": " + 异常描述。
     *
     * @param request   请求对象
     * @param key       事件键名
     * @param throwable 异常
     * @param message   前缀消息
     */
    public static void logExceptionWithMessage(Request request, String key, Throwable throwable, String message) {
        if (request == null) {
            return;
        }
        request.logger.recordDetail("biz", key, a_2.f(message, ": ", EventLogger.describe(throwable)));
    }

    /**
     * 根据 Cipher 的块大小，由种子字符串推导出一个块长度的 IV 字节数组。
     *
     * @param cipher 目标 Cipher
     * @param seed   种子字符串，为空时使用随机数
     * @return 长度为块大小的字节数组
     */
    public static byte[] generateIvFromSeed(Cipher cipher, String seed) {
        // A random number is used only for an empty seed, and a random fill is made for the iv.
        // The loop below then overwrites every iv byte.
        SecureRandom random = new SecureRandom();
        int blockSize = cipher.getBlockSize();
        if (TextUtils.isEmpty(seed)) {
            seed = String.valueOf(random.nextDouble());
        }
        // For a block size of 16 the buffer holds 32 bytes. A block size of 0 gives empty arrays
        // and skips the loop.
        byte[] seedBlock = new byte[2 * blockSize];
        byte[] iv = new byte[blockSize];
        random.nextBytes(iv);
        for (int index = 0; index < blockSize * 2; index++) {
            // Each byte is the seed's code point at index modulo the seed length, masked to 7
            // bits. Bytes in the second half are then ANDed with the first byte. For the seed "ab"
            // (97, 98), the second half alternates 97 and 97&98=96.
            byte b = seedBlock[index] = (byte) (seed.codePointAt(index % seed.length()) & 0x7f);
            if (index >= blockSize) {
                seedBlock[index] = (byte) (seedBlock[0] & b);
            }
        }
        // Only the second half of the buffer becomes the IV, so the result depends only on the
        // seed and the block size.
        System.arraycopy(seedBlock, blockSize, iv, 0, blockSize);
        return iv;
    }

    /**
     * 通过请求的记录器保存键值，并启动对应的后台任务。
     */
    public static synchronized void saveValue(Request request, Context context,
                                              String name, String value) {
        if (context == null || request == null) {
            return;
        }
        // This holds the DiagnosticsKt monitor while cacheAndPreload takes the ContextUtils
        // monitor, so the locks are taken in that order.
        ContextUtils.cacheAndPreload(context, request.logger, name, value);
    }

    /**
     * 记录一条带类型、键与值的事件。
     *
     * @param request 请求对象
     * @param type    事件类型
     * @param key     事件键名
     * @param value   事件值
     */
    public static void logWithLevel(Request request, String type, String key, String value) {
        if (request == null) {
            return;
        }
        request.logger.recordDetail(type, key, value);
    }

    /**
     * 先在系统属性中、再在环境变量中查找指定名称的值。
     *
     * @param propertyName 名称，会转为小写并把 "-" 替换为 "."
     * @param defaultValue 都未找到时的默认值
     */
    public static String getSystemOrEnvProperty(String propertyName, String defaultValue) {
        // For example, "HTTP-PROXY" becomes "http.proxy" before matching.
        String key = propertyName.toLowerCase(Locale.ROOT).replace("-", ".");

        // The stream runs over a cloned snapshot, so changes to system properties made by other
        // threads do not affect it.
        Properties properties = (Properties) System.getProperties().clone();
        // The first matching property wins. A null result falls through to the environment search.
        String propertyValue = (String) properties.entrySet().stream()
                .filter(new EntryKeyFilter(key, 0))
                .map(new EntryValueMapper(1))
                .findFirst()
                .orElse(null);

        if (propertyValue != null) {
            return propertyValue;
        }

        // The environment is searched only when no system property matched. defaultValue is
        // returned when neither source has a match.
        return (String) System.getenv().entrySet().stream()
                .filter(new EntryKeyFilter(key, 1))
                .map(new EntryValueMapper(2))
                .findFirst()
                .orElse(defaultValue);
    }

    /**
     * 判断 HTTP 方法是否可以携带请求体（GET 与 HEAD 除外）。
     */
    public static final boolean isMethodWithBody(String method) {
        // The comparison is case-sensitive, so "get" counts as having a body. A null method throws
        // NullPointerException.
        return !method.equals("GET") && !method.equals("HEAD");
    }

    /**
     * 以指定的正步长遍历给定区间，步长方向随区间方向。
     */
    public static SteppedSpan rangeWithStep(IntSpan span, int step) {
        // Only the size of the step comes from the caller; its sign follows the span. For a span
        // 10 down to 1 with step -1, a step of 3 gives SteppedSpan(10, 1, -3).
        if (step <= 0) {
            throw new IllegalArgumentException("Step must be positive, was: " + step + ".");
        }
        int effectiveStep = span.step <= 0 ? -step : step;
        return new SteppedSpan(span.first, span.last, effectiveStep);
    }

    /**
     * 返回 [start, endExclusive) 区间；endExclusive 不大于 Integer.MIN_VALUE 时返回空区间。
     */
    public static IntSpan untilRange(int start, int endExclusive) {
        // endExclusive - 1 would overflow Integer.MIN_VALUE to Integer.MAX_VALUE, so that case
        // returns EMPTY instead. untilRange(0, 5) gives (0, 4, 1), and untilRange(5, 5) gives
        // first 5 above last 4.
        if (endExclusive <= Integer.MIN_VALUE) {
            return IntSpan.EMPTY;
        }
        return new IntSpan(start, endExclusive - 1, 1);
    }
}
