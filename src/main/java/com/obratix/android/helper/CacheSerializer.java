/*
 * Converts a Serializable to a single Base64 string through Java object serialization, and
 * converts it back. Both directions log any failure and return null, so a null result cannot tell
 * a failed conversion from missing input.
 */
package com.obratix.android.helper;

import android.util.Base64;

import com.obratix.android.utils.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 可序列化对象与字符串互转
 */
public final class CacheSerializer {

    /**
     * @return Base64字符串，失败时返回null
     */
    public static String serialize(final Serializable object) {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            // NO_WRAP leaves out line breaks, so the whole object comes back as one unbroken
            // string.
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (final IOException e) {
            LogUtils.printExceptionStackTrace(e);
            return null;
        }
    }

    /**
     * @return 对象，输入为null或无法读取时返回null
     */
    public static Object deserialize(final String str) {
        if (str == null) {
            return null;
        }
        try {
            final ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.NO_WRAP)));
            final Object object = in.readObject();
            in.close();
            return object;
        } catch (final Exception e) {
            LogUtils.printExceptionStackTrace(e);
            return null;
        }
    }
}
