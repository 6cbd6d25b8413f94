// Stand-in for part of the AMoAD ad SDK (not served here), holding only what NativeViewUtil calls.
// The analytics parameters of an ad, written as a URL query with encoded values.
package com.amoad;

import java.util.LinkedHashMap;
import java.util.Map;

class Analytics {
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    Analytics put(String name, String value) {
        params.put(name, value);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(e.getKey()).append('=').append(AMoAdUtils.encode(e.getValue(), "utf-8"));
        }
        return query.toString();
    }
}
