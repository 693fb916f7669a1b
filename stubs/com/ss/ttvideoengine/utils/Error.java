// Stand-in for the video engine SDK's error.
package com.ss.ttvideoengine.utils;

import java.util.HashMap;
import java.util.Map;

public class Error {
    public final int code;
    public final String description;

    public Error(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("code", code);
        map.put("description", description);
        return map;
    }

    @Override
    public String toString() {
        return "Error{" + code + ", " + description + "}";
    }
}
