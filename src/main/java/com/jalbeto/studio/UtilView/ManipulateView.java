/*
 * A plain View that turns drags into offsets: on finger down it stores the touch point, and on
 * each move it passes the current point minus that stored point, plus the raw event, to the
 * listener set through setOnScaledListener. With no listener set, moves are still consumed but
 * nothing is reported.
 */
package com.jalbeto.studio.UtilView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ManipulateView extends View {
    //触摸事件发生时，手指触摸屏幕时的X坐标
    private float touchDownX = 0;              
    //触摸事件发生时，手指触摸屏幕时的Y坐标
    private float touchDownY = 0;              
    //屏幕放大/缩小事件的监听对象
    private OnScaledListener onScaledListener = null;
  
    //缩放事件的监听者接口
    //滑动时把相对按下位置的X、Y偏移量传给监听者
    public interface OnScaledListener     
    {
        //当滑动时，此事件会被触摸时间调用
        public void onScaled(float disX, float disY, MotionEvent event);   
    }  
    //设置触摸事件监听对象
    public void setOnScaledListener(OnScaledListener onScaledListener)    
    {
        this.onScaledListener = onScaledListener;
    }
    /*
     * 触摸本View时，当手指按下、手指抬起、手指滑动时会触发此触摸方法
     * 此方法中实现一个手势的计算功能
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        //获取事件类型：手指按下/手指抬起/手指滑动
        //手指触摸屏幕时，记录当时手指所在的X坐标系的值
        if (event.getAction() == MotionEvent.ACTION_DOWN)         
        {
            touchDownX = event.getX();  //记录手指按下去的X坐标 
            touchDownY = event.getY();  //记录手指按下去的Y坐标
        }            
        if (event.getAction() == MotionEvent.ACTION_MOVE)         
        {
            if (this.onScaledListener != null)                    
            {
                // Offsets are measured from the down point, not the previous move, so they
                // accumulate: down at (100, 50) then a move at (130, 40) gives disX 30 and disY
                // -10.
                this.onScaledListener.onScaled(event.getX() - touchDownX, event.getY() - touchDownY, event);
            }                
        }   
        // Returning true, even on down, keeps later move events of the gesture coming to this
        // view.
        return true;                   //返回真，告诉调用方法：已经处理过触摸事件了
    }  
    public ManipulateView(Context context)
    {
        super(context);
    }
    /**
     * This constructor lets the view be inflated from an XML layout.
     */
    public ManipulateView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
