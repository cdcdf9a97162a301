/*
 * Tinker entry-point Application that hands startup work to the AppDelete delegate. It also holds
 * the process-wide unread counters and a pair of helpers that store any Serializable object in
 * SharedPreferences. saveObject serializes the object, then URL-encodes it. loadObject reverses
 * the same steps, so the two helpers must be kept in step.
 */
package com.rallevel.zuanke8;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.rallevel.zuanke8.entity.NoReadEntity;
import com.tencent.tinker.loader.app.TinkerApplication;
import com.tencent.tinker.loader.shareutil.ShareConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class App extends TinkerApplication {

    /**
     * Shared unread counts for the whole process. The field is null until something assigns it.
     */
    public static NoReadEntity.Info noReadInfo = null;

    /**
     * Zeroes every counter in place. It does nothing while the info is still null.
     */
    public static void clearNoReadInfo() {
        if (App.noReadInfo != null) {
            App.noReadInfo.All = 0;
            App.noReadInfo.AtMe = 0;
            App.noReadInfo.Concern = 0;
            App.noReadInfo.Msg = 0;
            App.noReadInfo.Reply = 0;
            App.noReadInfo.SysNote = 0;
        }
    }

    /**
     * Returns null when the key was never saved and also when decoding or deserializing fails.
     */
    public static Object loadObject(Context context, String key) {
        Object object = null;
        try {
            String str =
                    context
                            .getApplicationContext()
                            .getSharedPreferences(key, Context.MODE_PRIVATE)
                            .getString(key, "none");
            // "none" is the default that getString returns when the key has never been written.
            if (!str.equals("none")) {
                String redStr = URLDecoder.decode(str, "UTF-8");
                // ISO-8859-1 maps each char back to exactly one byte, so the serialized bytes come
                // back unchanged.
                ByteArrayInputStream bais = new ByteArrayInputStream(redStr.getBytes("ISO-8859-1"));
                ObjectInputStream ois = new ObjectInputStream(bais);
                Object readObject = ois.readObject();
                ois.close();
                bais.close();
                object = readObject;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    public static void saveObject(Object obj, Context context, String key) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);
            // Each byte becomes a single ISO-8859-1 char. URL encoding then turns those chars into
            // text that can be stored as a preference string.
            String str = baos.toString("ISO-8859-1");
            String string = URLEncoder.encode(str, "UTF-8");
            oos.close();
            baos.close();
            // Each key gets its own preferences file, named after the key itself.
            SharedPreferences sp =
                    context
                            .getApplicationContext()
                            .getSharedPreferences(key, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // Wipes the whole file first, so it only ever holds this one entry.
            editor.clear();
            editor.putString(key, string);
            editor.commit();
        } catch (Exception e) {
            Log.v("111", "saveObject--" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Names the delegate and loader classes by string, and passes false as the load-verify flag.
     */
    public App() {
        super(
                ShareConstants.TINKER_ENABLE_ALL,
                "com.rallevel.zuanke8.AppDelete",
                "com.tencent.tinker.loader.TinkerLoader",
                false
        );
    }
}
