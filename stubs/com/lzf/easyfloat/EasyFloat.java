// Stand-in for the EasyFloat library (served by no registry here), written from this app's calls alone: it inflates
// a layout into a window of Android's WindowManager above the app, placed by gravity and offsets, that can be dragged.
package com.lzf.easyfloat;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.lzf.easyfloat.interfaces.OnInvokeView;

import java.util.HashMap;
import java.util.Map;

public class EasyFloat {
    private static final Map<String, FloatWindow> windows = new HashMap<>();

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static void dismiss(String tag) {
        FloatWindow window = windows.remove(tag);
        if (window != null) {
            window.windowManager.removeView(window);
            window.config.callbacks.dismiss();
        }
    }

    public static void dragEnable(boolean enable, String tag) {
        FloatWindow window = windows.get(tag);
        if (window != null) {
            window.dragEnable = enable;
        }
    }

    /** The window's root view, whose layout params are its WindowManager.LayoutParams; null when none has that tag. */
    public static View getFloatView(String tag) {
        return windows.get(tag);
    }

    public static class Builder {
        private final Activity activity;
        private ShowPattern showPattern;
        private SidePattern sidePattern;
        private boolean dragEnable = true;
        private String tag;
        private int gravity = Gravity.TOP | Gravity.START;
        private int offsetX;
        private int offsetY;
        private boolean widthMatch;
        private boolean heightMatch;
        private int layoutId;
        private OnInvokeView invokeView;
        private OnFloatCallbacks callbacks;

        private Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setShowPattern(ShowPattern showPattern) {
            this.showPattern = showPattern;
            return this;
        }

        public Builder setSidePattern(SidePattern sidePattern) {
            this.sidePattern = sidePattern;
            return this;
        }

        public Builder setDragEnable(boolean dragEnable) {
            this.dragEnable = dragEnable;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /** The stand-in hands the keyboard to a window only through InputMethodUtils. */
        public Builder hasEditText(boolean hasEditText) {
            return this;
        }

        public Builder setGravity(int gravity, int offsetX, int offsetY) {
            this.gravity = gravity;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            return this;
        }

        /** The stand-in does not move a window when the keyboard shows. */
        public Builder setLayoutChangedGravity(int gravity) {
            return this;
        }

        public Builder setMatchParent(boolean widthMatch, boolean heightMatch) {
            this.widthMatch = widthMatch;
            this.heightMatch = heightMatch;
            return this;
        }

        public Builder setLayout(int layoutId, OnInvokeView invokeView) {
            this.layoutId = layoutId;
            this.invokeView = invokeView;
            return this;
        }

        public Builder registerCallbacks(OnFloatCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public void show() {
            // An existing window with the same tag is replaced here. EasyFloat itself refuses a
            // repeated tag and reports createdResult false.
            dismiss(tag);
            // ALL_TIME becomes an application overlay with no check of the overlay permission.
            // EasyFloat checks and requests that permission first.
            boolean overlay = showPattern == ShowPattern.ALL_TIME;
            Context context = overlay ? activity.getApplicationContext() : activity;
            FloatWindow window = new FloatWindow(context, this);
            View view = LayoutInflater.from(activity).inflate(layoutId, window, false);
            window.addView(view);
            invokeView.invoke(view);

            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    widthMatch ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT,
                    heightMatch ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT,
                    overlay ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.START;
            window.measure(0, 0);
            Rect place = new Rect();
            Gravity.apply(gravity, window.getMeasuredWidth(), window.getMeasuredHeight(), window.screen(), offsetX, offsetY, place);
            params.x = place.left;
            params.y = place.top;
            window.windowManager.addView(window, params);
            windows.put(tag, window);
            callbacks.createdResult(true, null, view);
            callbacks.show(view);
        }
    }

    private static class FloatWindow extends FrameLayout {
        private final Builder config;
        private final WindowManager windowManager;
        private boolean dragEnable;
        private boolean dragged;
        private float lastX;
        private float lastY;

        FloatWindow(Context context, Builder config) {
            super(context);
            this.config = config;
            this.dragEnable = config.dragEnable;
            this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }

        Rect screen() {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
            View view = getChildAt(0);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    dragged = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (dragEnable) {
                        params.x += Math.round(event.getRawX() - lastX);
                        params.y += Math.round(event.getRawY() - lastY);
                        windowManager.updateViewLayout(this, params);
                        dragged = true;
                        config.callbacks.drag(view, event);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragged) {
                        // The window jumps to the right edge at once, whereas EasyFloat animates
                        // the move to the side.
                        if (config.sidePattern == SidePattern.RESULT_RIGHT) {
                            params.x = screen().width() - getWidth();
                            windowManager.updateViewLayout(this, params);
                        }
                        config.callbacks.dragEnd(view);
                    }
                    break;
            }
            lastX = event.getRawX();
            lastY = event.getRawY();
            config.callbacks.touchEvent(view, event);
            super.dispatchTouchEvent(event);
            //the window keeps every touch, so that a drag goes on after its first move
            return true;
        }
    }
}
