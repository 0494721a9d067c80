package com.velveza.callbreakmultiplayer.utils;

import android.view.View;
import android.view.ViewGroup;

/**
 * Sets a view's size, and its margins, on the LayoutParams the view already has. A width or height
 * of -1 is match_parent and -2 is wrap_content. Margins are given as left, top, right, bottom and
 * are applied only when the params are MarginLayoutParams. The other names are aliases used by
 * different screens.
 */
public class LayoutHelper {

    private static LayoutHelper instance;

    public static LayoutHelper getInstance() {
        if (instance == null) instance = new LayoutHelper();
        return instance;
    }

    public void setSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    public void setSizeAndMargins(View view, int width, int height, int left, int top, int right, int bottom) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(left, top, right, bottom);
        }
        view.setLayoutParams(params);
    }

    public void setViewSize(View view, int width, int height) { setSize(view, width, height); }

    public void setSizeWithMargins(View view, int width, int height, int left, int top, int right, int bottom) { setSizeAndMargins(view, width, height, left, top, right, bottom); }

    public void setViewParams(View view, int width, int height, int left, int top, int right, int bottom) { setSizeAndMargins(view, width, height, left, top, right, bottom); }

    public void setLayoutParams(View view, int width, int height, int left, int top, int right, int bottom) { setSizeAndMargins(view, width, height, left, top, right, bottom); }

    public void setLayout(View view, int width, int height, int left, int top, int right, int bottom) { setSizeAndMargins(view, width, height, left, top, right, bottom); }

    public void applyLayout(View view, int width, int height, int left, int top, int right, int bottom) { setSizeAndMargins(view, width, height, left, top, right, bottom); }

    public void setViewSizeWithMargins(View view, int width, int height, int left, int top, int right, int bottom) { setSizeAndMargins(view, width, height, left, top, right, bottom); }
}
