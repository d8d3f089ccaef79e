package com.alvolor.helpchatter;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs request parameters with the app key, so the server knows them to come from this app.
 */
public class RequestSigner {

    /**
     * Adds "sign" to the parameters: HMAC-SHA256, keyed by the app key, of the pairs sorted by key
     * as "key=value" joined by "&". Returns them as a query ("?a=1&b=2&sign=..."), values encoded.
     */
    public static String sign(HashMap<String, String> parameters, String appKey) {
        List<String> keys = new ArrayList<>(parameters.keySet());
        keys.remove("sign");
        keys.sort(null);
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            text.append(text.length() > 0 ? "&" : "").append(key).append('=').append(parameters.get(key));
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sign = new StringBuilder();
            for (byte b : mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))) {
                sign.append(String.format("%02x", b));
            }
            parameters.put("sign", sign.toString());
            HashMap<String, String> encoded = new HashMap<>();
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                encoded.put(entry.getKey(), URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            return Utilities.getInstance().buildUrl(encoded, "");
        } catch (Exception e) {
            // Not logError: that sends a signed request again.
            Helpchatter.getInstance().debugLog("RequestSigner.sign: error=" + e);
            return "";
        }
    }
}
