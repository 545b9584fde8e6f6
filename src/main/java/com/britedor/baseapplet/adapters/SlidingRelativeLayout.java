/*
 * Moves the layout up or down by a fraction of its own height, through a getter and setter shaped
 * for a float property named yFraction. If the fraction is set before layout, while the height is
 * still zero, it is stored and applied by a one-shot pre-draw listener once the view has been
 * measured.
 */
package com.britedor.baseapplet.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Layout that can be translated vertically by a fraction of its height.
 */
public class SlidingRelativeLayout extends CoordinatorLayout {

    private float yFraction = 0.0f;
    private ViewTreeObserver.OnPreDrawListener preDrawListener = null;

    public SlidingRelativeLayout(Context context) {
        super(context);
    }

    public SlidingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * With a height of 800 and a fraction of 0.5, the layout shifts 400 px down; a negative
     * fraction shifts it up. Only one pre-draw listener is added, and it removes itself before
     * reapplying the latest stored fraction.
     */
    public void setYFraction(float fraction){
        this.yFraction = fraction;
        if(getHeight() == 0)
        {
            if(preDrawListener == null)
            {
                preDrawListener = new ViewTreeObserver.OnPreDrawListener(){
                    @Override
                    public boolean onPreDraw(){
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        setYFraction(yFraction);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
            return;
        }

        float translationY = getHeight() * fraction;
        setTranslationY(translationY);
    }

    public float getYFraction(){
        return this.yFraction;
    }
}
