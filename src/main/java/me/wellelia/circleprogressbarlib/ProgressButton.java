/*
 * A ViewGroup that stores its context. The XML constructor parses the attributes before calling
 * init, while the code-only constructor calls init directly.
 */
package me.wellelia.circleprogressbarlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class ProgressButton extends ViewGroup {

    /**
     * Set before parseAttributes runs, which needs it to resolve styled attributes.
     */
    private Context mContext;

    public ProgressButton(Context context) {
        super(context);
        mContext = context;

        init();
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        parseAttributes(attrs);
        init();
    }

    private void parseAttributes(AttributeSet attrs) {
        // Reads against the CircleProgressBar styleable. The TypedArray must not be used after
        // recycle.
        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);
        typedArray.recycle();
    }

    private void init() {

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }
}
