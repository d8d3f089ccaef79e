package com.ironsource.adqualitysdk.sdk.i;

import com.ironsource.adqualitysdk.sdk.StringFog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ufee3 {
    public static final String ﾒ = StringFog.decrypt("", "");

    public static JSONObject ﾒ(JSONObject source, boolean stripKey) {
        if (source != null) {
            try {
                JSONObject copy = new JSONObject(source.toString());
                if (stripKey) {
                    copy.remove(u12f.ﻏ);
                }
                return copy;
            } catch (JSONException unused) {
            }
        }
        return new JSONObject();
    }

    public static void ﾒ(final JSONObject target, JSONObject source, boolean stripKey) {
        if (!(target == null || source == null)) {
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String next = keys.next();
                try {
                    target.put(next, source.opt(next));
                } catch (JSONException unused) {
                }
            }
            if (stripKey) {
                target.remove(u12f.ﻏ);
            }
        }
    }

    public static List ﾒ(JSONArray array) {
        if (array == null) {
            return null;
        }
        ArrayList list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            Object opt = array.opt(i);
            if (opt != null) {
                list.add(opt);
            }
        }
        return list;
    }

    // Truncates string values in place; per-key limits override the default length.
    public static void ﾒ(JSONObject jsonObject, int maxLength, HashMap limits) {
        try {
            JSONArray names = jsonObject.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String key = names.optString(i);
                    String value = null;
                    Integer limit;
                    if (limits != null) {
                        limit = (Integer) limits.get(key);
                    } else {
                        limit = null;
                    }
                    int length = limit != null ? limit.intValue() : maxLength;
                    String truncated = ﾒ(jsonObject.opt(key), length);
                    if (truncated != null) {
                        if (!truncated.equals("")) {
                            value = truncated;
                        }
                        jsonObject.put(key, value);
                    }
                }
            }
        } catch (JSONException e) {
            String str = ﾒ;
            u39b.ﾒ(str, str, StringFog.decrypt("", ""), e, null, false);
        }
    }

    public static LinkedHashMap ﾒ(JSONObject jsonObject, u14db context) {
        ufee4 entry;
        if (jsonObject == null) {
            return null;
        }
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String next = keys.next();
            try {
                String optString = jsonObject.optString(next);
                if (jsonObject.opt(next) instanceof String) {
                    optString = StringFog.decrypt("", "") + optString + StringFog.decrypt("", "");
                }
                ArrayList list = u1e5f.ﾒ(context.ﾒ.ｋ, optString, optString);
                entry = new ufb64().ﻛ(list);
            } catch (Throwable th) {
                ufe7b.ﾒ(context.ﾒ.ｋ, u159f.ﾒ("", "", new StringBuilder(), next)
                        .append(StringFog.decrypt("", "")).append(jsonObject.optString(next))
                        .toString(), th, null);
                entry = null;
            }
            linkedHashMap.put(next, entry);
        }
        return linkedHashMap;
    }

    public static JSONObject ﾒ(int firstInt, int secondInt, long firstLong, long secondLong) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (firstLong > -1) {
                jsonObject.put(StringFog.decrypt("", ""), firstInt);
                jsonObject.put(StringFog.decrypt("", ""), secondInt);
                jsonObject.put(StringFog.decrypt("", ""), firstLong);
                jsonObject.put(StringFog.decrypt("", ""), secondLong);
            } else {
                jsonObject.put(StringFog.decrypt("", ""), -1);
                jsonObject.put(StringFog.decrypt("", ""), -1);
                jsonObject.put(StringFog.decrypt("", ""), -1);
                jsonObject.put(StringFog.decrypt("", ""), -1);
            }
        } catch (JSONException e) {
            String str = ﾒ;
            u39b.ﾒ(str, str, StringFog.decrypt("", ""), e, null, false);
        }
        return jsonObject;
    }

    public static String ﾒ(Object obj, int maxLength) throws JSONException {
        if (obj instanceof JSONObject) {
            ﾒ((JSONObject) obj, maxLength, null);
            return null;
        } else if (obj instanceof JSONArray) {
            JSONArray array = (JSONArray) obj;
            for (int i = 0; i < array.length(); i++) {
                String truncated = ﾒ(array.opt(i), maxLength);
                if (truncated != null) {
                    array.put(i, truncated);
                }
            }
            return null;
        } else if (obj instanceof String) {
            String str = (String) obj;
            return str.length() > maxLength
                    ? u30fe.ﾒ("", "", new StringBuilder().append(str.substring(0, maxLength)))
                    : str;
        } else {
            return null;
        }
    }
}
