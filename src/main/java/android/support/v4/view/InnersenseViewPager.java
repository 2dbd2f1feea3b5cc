/*
 * Makes a ViewPager page vertically by rescaling touches and repositioning pages. With vertical
 * on, every touch is mapped so that its vertical position drives the base pager's horizontal drag
 * handling, and a page transformer offsets each page. With it off, every call passes straight to
 * ViewPager.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The app's own ViewPager, which FixedViewPager and the pager screens extend and hold.
 * It can page vertically (setVertical): pages are moved along y and touches swap x and y.
 */
public class InnersenseViewPager extends ViewPager {

    private boolean vertical;

    public InnersenseViewPager(Context context) {
        super(context);
    }

    public InnersenseViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
        setPageTransformer(false, vertical ? new VerticalTransformer() : null);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!vertical) {
            return super.onInterceptTouchEvent(ev);
        }
        final boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // swapXY changes the event in place, so it is swapped back before returning and the
        // caller's event keeps its original coordinates for whatever handles it next.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(vertical ? swapXY(ev) : ev);
    }

    private MotionEvent swapXY(MotionEvent ev) {
        final float width = getWidth();
        final float height = getHeight();
        // Maps each axis onto the other in proportion. In a 1000 by 2000 view, (100, 500) becomes
        // (250, 200), and applying it again gives back (100, 500).
        ev.setLocation((ev.getY() / height) * width, (ev.getX() / width) * height);
        return ev;
    }

    /** Cancels the horizontal slide and moves the page along y instead. */
    private static class VerticalTransformer implements PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            // At position 1 the page is moved back one width and down one height; at 0 it stays
            // where it is.
            page.setTranslationX(page.getWidth() * -position);
            page.setTranslationY(position * page.getHeight());
        }
    }
}
