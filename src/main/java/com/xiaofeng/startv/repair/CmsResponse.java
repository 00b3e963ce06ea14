/*
 * Turns a raw CMS response string into the JSON object that holds the list and categories. It
 * strips a leading byte-order mark, rejects empty bodies and HTML pages with user-facing messages,
 * parses through ConfigCodec, unwraps a data envelope and rebuilds the category array. Each of
 * these rejections, parse failures included, is thrown as IOException.
 */
package com.xiaofeng.startv.repair;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Strict CMS envelope normalization. */
public final class CmsResponse {
    private CmsResponse() {}

    public static JSONObject decode(String raw) throws Exception {
        // The pattern removes a byte-order mark only when it comes after optional whitespace at
        // the very start; trim then drops any remaining outer whitespace.
        String body = raw == null ? "" : raw.replaceFirst("^\\s*\uFEFF", "").trim();
        if (body.isEmpty()) throw new IOException("站点返回空响应，请重试或换站点");
        // Only the first 2048 characters, lowercased, are checked, and the body must also start
        // with a tag, so JSON that contains markup further in is not rejected.
        String probe = body.substring(0, Math.min(2048, body.length()))
                .toLowerCase(Locale.ROOT);
        if (probe.startsWith("<") && (probe.contains("<html") || probe.contains("<!doctype html")
                || probe.contains("<head") || probe.contains("<body")))
            throw new IOException("站点返回网页，接口地址可能已停用或需要验证，请换站点");
        final JSONObject decoded;
        try { decoded = ConfigCodec.decode(body.getBytes(StandardCharsets.UTF_8)); }
        catch (JSONException e) { throw new IOException("站点响应格式无法识别，请检查媒体库接口地址"); }
        JSONObject payload = decoded;
        // A body without list but with a data object is unwrapped. If data has no categories, the
        // top-level class array is carried in; e.g. {"class":[…],"data":{"list":[]}} returns the
        // data object with that class added.
        if (!payload.has("list") && payload.optJSONObject("data") != null) {
            payload = payload.getJSONObject("data");
            JSONArray dataCategories = payload.optJSONArray("class");
            if ((dataCategories == null || dataCategories.length() == 0)
                    && decoded.optJSONArray("class") != null)
                payload.put("class", decoded.getJSONArray("class"));
        }
        // Drop categories with blank fields or a repeated ID.
        JSONArray categories = payload.optJSONArray("class");
        // Rebuilds the array from trimmed string IDs and names, so numeric IDs become strings. The
        // first occurrence of an ID wins, entries that are not objects are skipped, and all other
        // category fields are dropped.
        if (categories != null) {
            JSONArray clean = new JSONArray();
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < categories.length(); i++) {
                JSONObject item = categories.optJSONObject(i);
                if (item == null) continue;
                String id = item.optString("type_id").trim();
                String name = item.optString("type_name").trim();
                if (!id.isEmpty() && !name.isEmpty() && seen.add(id))
                    clean.put(new JSONObject().put("type_id", id).put("type_name", name));
            }
            payload.put("class", clean);
        }
        return payload;
    }
}
