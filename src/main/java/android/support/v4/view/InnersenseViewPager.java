package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's own ViewPager, which FixedViewPager and the pager screens extend and hold.
 */
public class InnersenseViewPager extends ViewPager {

    public InnersenseViewPager(Context context) {
        super(context);
    }

    public InnersenseViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
