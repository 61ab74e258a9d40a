/*
 * A view that records where a touch went down and, on each move, reports the offset from that
 * point to an optional listener.
 */
package com.jalbeto.studio.Util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

public class ManipulateView extends View {
    private float touchDownX = 0;
    private float touchDownY = 0;
    private OnScaledListener onScaledListener = null;
    public  interface OnScaledListener{
        void onScaled(float x, float y, MotionEvent event);
    }
    public void setOnScaledListener(OnScaledListener onScaledListener){
        this.onScaledListener = onScaledListener;
    }
    public ManipulateView(Context context) {
        super(context);
    }

    public ManipulateView(Context context,  AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            touchDownX = event.getX();
            touchDownY = event.getY();
        }
        if(event.getAction() == MotionEvent.ACTION_MOVE && onScaledListener != null){
            // Offsets are relative to the last press: down at (10, 20), then a move to (35, 5),
            // reports (25, -15).
            onScaledListener.onScaled(event.getX()-touchDownX, event.getY()-touchDownY, event);
        }
        // Consuming every event, including ACTION_DOWN, keeps the move events coming to this view.
        return true;
    }

}
