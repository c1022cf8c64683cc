/*
 * Connects Java to a native crash library. initBreakpad loads the library once and hands it a dump
 * directory. collectCrashInfos has native code parse each .dmp file in that directory into a
 * NativeCrashInfo, and deleteCrashFiles then removes those files. The native methods need the
 * library loaded, so initBreakpad must run first.
 */
package com.tordenix.rum.capture.nativecrash;

import android.text.TextUtils;

import com.tordenix.rum.android.sdk.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BreakpadInit {
    /**
     * Set only after loadLibrary succeeds, so a failed load is attempted again on the next
     * initBreakpad call.
     */
    public static Boolean libraryLoaded = false;
    public static final String LOG_TAG = "NativeCrash";
    private static native void initBreakpadNative(String dumpPath);
    private static native NativeCrashInfo  minidumpCallback(String dmpFilePath);

    public static boolean deleteCrashFiles(String directory) {
        if (TextUtils.isEmpty(directory)) {
            return true;
        }

        File dir = new File(directory);
        File[] files = dir.listFiles((file, name) -> name.endsWith(".dmp"));
        // listFiles returns null when the path is not a readable directory, and that counts as
        // nothing to delete.
        if (files == null) {
            return true;
        }

        for (File file : files) {
            if (!file.delete()) {
                // Stops at the first file that will not delete, which leaves any later dumps on
                // disk.
                return false;
            }
        }

        return true;
    }

    public static List<NativeCrashInfo> collectCrashInfos(String directory) {
        if (TextUtils.isEmpty(directory)) {
            return null;
        }

        File dir = new File(directory);
        File[] files = dir.listFiles((file, name) -> name.endsWith(".dmp"));
        if (files == null) {
            return null;
        }

        List<NativeCrashInfo> result = new ArrayList<>();
        for (File file : files) {
            // A null result drops that dump, so the list can be shorter than the file count, or
            // empty.
            NativeCrashInfo crashInfo = minidumpCallback(directory + "/" + file.getName() );
            if (crashInfo != null) {
                result.add(crashInfo);
            }
        }

        return result;
    }

    public static void initBreakpad(String dumpPath) {
        if (!libraryLoaded) {
            try {
                System.loadLibrary("rum-native-core");
                libraryLoaded = true;
            } catch (UnsatisfiedLinkError e) {
                Logger.error(LOG_TAG, "loadLibrary breakpad-core error: " + e.getMessage());
                throw e;
            }
        }
        initBreakpadNative(dumpPath);
    }
}
