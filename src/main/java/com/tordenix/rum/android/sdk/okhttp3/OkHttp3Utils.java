/*
 * Picks the charset for decoding an OkHttp body: the media type's declared charset, or UTF-8 when
 * the type is null or declares none.
 */
package com.tordenix.rum.android.sdk.okhttp3;

import okhttp3.MediaType;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class OkHttp3Utils {

    public static String TAG = "OkHttp3Utils";

    public static Charset getCharset(MediaType mediaType) {
        Charset charset = mediaType != null ? mediaType.charset(StandardCharsets.UTF_8) : StandardCharsets.UTF_8;
        return charset == null ? StandardCharsets.UTF_8 : charset;
    }
}
