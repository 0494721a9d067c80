package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph API request, which can't reach Facebook here. It answers
 * from the local user that the stand-in LoginManager signed in: "me" gives the requested fields
 * among id, name and email (settings FACEBOOK_USER_ID, FACEBOOK_USER_NAME, FACEBOOK_USER_EMAIL),
 * "/me/friends" an empty data array. Without a current token the response carries no JSON object.
 * executeAsync delivers the response on the main looper, as the SDK does.
 */
public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = new GraphResponse(answer());
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private JSONObject answer() {
        if (accessToken == null) {
            return null;
        }
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        try {
            JSONObject object = new JSONObject();
            if (path.equals("me/friends")) {
                object.put("data", new JSONArray());
            } else if (path.equals("me")) {
                String fields = parameters != null ? parameters.getString("fields") : null;
                if (fields == null) {
                    fields = "id,name";
                }
                for (String field : fields.split(",")) {
                    String name = field.trim();
                    if (name.equals("id")) {
                        object.put("id", accessToken.getUserId());
                    } else if (name.equals("name")) {
                        object.put("name", setting("FACEBOOK_USER_NAME", "Facebook User"));
                    } else if (name.equals("email")) {
                        object.put("email", setting("FACEBOOK_USER_EMAIL", "facebook.user@example.com"));
                    }
                }
            }
            return object;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A setting from the environment, or its plain default.
     */
    private static String setting(String name, String defaultValue) {
        String value = System.getenv(name);
        return value != null && !value.isEmpty() ? value : defaultValue;
    }
}
