/*
 * Defines how account API calls are sent and cancelled by id; each reply receives a JSON body and
 * an error message.
 */
package cn.midelia.app;

import org.json.JSONObject;

interface NativeAccountTransport {
    interface Reply {
        void complete(JSONObject body, String error);
    }

    String request(
        String path,
        String method,
        JSONObject body,
        Reply reply
    );

    void cancel(String id);
}
