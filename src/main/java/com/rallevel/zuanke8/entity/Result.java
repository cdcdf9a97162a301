/*
 * Holds the status code and message that every API reply carries, plus the generic Gson parser
 * that every request callback uses.
 */
package com.rallevel.zuanke8.entity;

import com.google.gson.Gson;

import java.io.Serializable;

public class Result implements Serializable {
    private static final long serialVersionUID = 1L;
    public Integer ResultCode;
    public String ResultMessage;

    public static int code;

    public static <T> T parseToT(String response, Class<T> classOfT) {
        T t = null;
        try {
            t = new Gson().fromJson(response, classOfT);
        } catch (Exception e) {
            // retry with "data" switched between empty object and empty array
            String newString;
            // The swap only matches "data" when it is the last member before a closing brace. For
            // example, {"data":{}} becomes {"data":[]} for a list-typed data field.
            if (response.contains("\"data\":{}}")) {
                newString = response.replace("\"data\":{}}", "\"data\":[]}");
            } else {
                newString = response.replace("\"data\":[]}", "\"data\":{}}");
            }

            try {
                t = new Gson().fromJson(newString, classOfT);
            } catch (Exception ex) {
                ex.printStackTrace();
                // If the retried text still fails, or neither pattern was present, the method
                // returns null instead of throwing.
                t = null;
            }
        }
        return t;
    }
}
