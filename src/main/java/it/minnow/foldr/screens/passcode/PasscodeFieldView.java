/*
 * Draws one passcode dot as a filled, anti-aliased black circle. The dot is hidden and shown by
 * changing the paint's alpha rather than the view's visibility, so the field keeps its place in
 * the layout.
 */
package it.minnow.foldr.screens.passcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import it.minnow.foldr.R;

public class PasscodeFieldView extends View {

    /**
     * Paint alpha bounds: 0 is fully transparent and 255 is opaque.
     */
    private static final int INVISIBLE = 0;
    private static final int VISIBLE = 255;

    private Paint paint;

    public PasscodeFieldView(Context context) {
        super(context);
        initialise();
    }

    public PasscodeFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    public PasscodeFieldView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialise();
    }

    private void initialise() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.black));
        paint.setAntiAlias(true);
        // Fields start empty until setDotVisible(true).
        paint.setAlpha(INVISIBLE);
    }

    public void setDotVisible(boolean dotVisible) {
        if (dotVisible) {
            paint.setAlpha(VISIBLE);
        } else {
            paint.setAlpha(INVISIBLE);
        }
        // Forces onDraw to run again with the new alpha.
        invalidate();
    }

    /**
     * Draws the dot centred in the view.
     *
     * @param canvas the canvas to draw on
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centerY = (getBottom() - getTop()) / 2;
        int centerX = (getRight() - getLeft()) / 2;
        // Radius is a quarter of half the height, with integer division; for example, a height of
        // 60 gives centerY 30 and radius 7.
        int radius = centerY / 4;
        canvas.drawCircle(centerX, centerY, radius, paint);
    }
}
