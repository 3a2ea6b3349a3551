/*
 * Stores objects as JSON strings in private SharedPreferences files, using Gson, and reads them
 * back. The file name picks the preferences file and the key picks the entry. Loading needs the
 * same Type the object was saved with, so generic types must be described by a full Type rather
 * than a raw class. A missing or empty entry loads as null, and saving a null object leaves the
 * existing entry in place.
 */
package com.evrodor.dingbox.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class SharePreUtils {

    /**
     * @param context：上下文环境
     * @param localfile：存储文件名
     * @param key
     * @param obj：存档的对象
     * @param <T>
     */
    public static <T> void saveObject(Context context, String localfile, String key, T obj) {

        // A null object writes nothing, so the previous value, if any, stays stored and loads
        // again.
        if (obj == null) {
            return;
        }
        Gson gson = new Gson();
        SharedPreferences.Editor editor = context.getSharedPreferences(localfile, Context.MODE_PRIVATE).edit();
        editor.putString(key, gson.toJson(obj));
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * <T></>     ：泛型
     *
     * @param context：上下文环境
     * @param localfile：存储文件名
     * @param key
     * @param typeOfT：为对象的类型信息
     * @param <T>：类型
     * @return：对象
     */
    @SuppressWarnings("unchecked")
    public static <T> T loadObject(Context context, String localfile, String key, Type typeOfT) {
        Gson gson = new Gson();
        SharedPreferences p = context.getSharedPreferences(localfile, Context.MODE_PRIVATE);
        String temp = p.getString(key, "");

        // A missing key falls back to "", so an absent entry and an empty string both return null.
        if (temp == null || temp.isEmpty()) {
            return null;
        }
        //根据类型字节码(泛型)反序列化对象
        return gson.fromJson(temp, typeOfT);
    }

    /**
     * 清空存档的值
     *
     * @param context
     * @param localfile
     */
    public static void clearPreferences(Context context, String localfile) {
        SharedPreferences.Editor editor = context.getSharedPreferences(localfile, Context.MODE_PRIVATE).edit();
        // Removes every key in this file, not just the ones written by saveObject.
        editor.clear();
        editor.commit();
    }
}
