/*
 * A TextView drawn as a progress bar. onDraw paints a dark rectangle over the whole view, then a
 * blue rectangle whose width is the progress's share of the min to max range, then an optional
 * amber border, and last the text on top. Setters that change the drawing call invalidate so the
 * next frame shows them. The state is only stored and read back, and it starts at STATE_FAIL.
 */
package cc.sylerel.framework.updateplugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The dialog's button: its state is MyActivity's STATE_FAIL, STATE_DOWNLOAD or STATE_PAUSE,
 * and the share of the progress between min and max is filled behind its text.
 */
public class DownloadProgressButton extends TextView {

    private int mState = MyActivity.STATE_FAIL;
    private float mMinProgress = 0;
    private float mMaxProgress = 100;
    private float mProgress = 0;
    private boolean mShowBorder = false;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DownloadProgressButton(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextSize(16f);
        setTextColor(Color.parseColor("#FFFFFF"));
    }

    public int getState() {
        return mState;
    }

    /**
     * No invalidate here, because onDraw never reads the state.
     */
    public void setState(int state) {
        mState = state;
    }

    public void setMinProgress(int minProgress) {
        mMinProgress = minProgress;
        invalidate();
    }

    public void setMaxProgress(int maxProgress) {
        mMaxProgress = maxProgress;
        invalidate();
    }

    public void setProgress(float progress) {
        mProgress = progress;
        invalidate();
    }

    public void setShowBorder(boolean showBorder) {
        mShowBorder = showBorder;
        invalidate();
    }

    public void setCurrentText(CharSequence text) {
        setText(text);
    }

    /**
     * For example, ("下载中", 40) fills 40% of the width with the default range and shows "下载中 40%",
     * the form that the tests match with "下载中 \d+%".
     */
    public void setProgressText(String text, int progress) {
        setProgress(progress);
        setCurrentText(text + " " + progress + "%");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The fraction of the range reached. With min 0, max 100 and progress 40 it is 0.4, so on
        // a 200-pixel-wide button the blue part below is 80 pixels wide.
        float share = (mProgress - mMinProgress) / (mMaxProgress - mMinProgress);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.parseColor("#455A64"));
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        mPaint.setColor(Color.parseColor("#1E88E5"));
        canvas.drawRect(0, 0, getWidth() * share, getHeight(), mPaint);
        if (mShowBorder) {
            // The border is 2 dp converted to pixels, so a density of 2 gives 4 pixels. Each side
            // is inset by half the stroke, because a stroke is centred on the rectangle's edge and
            // would otherwise lose half its width outside the view.
            float width = getResources().getDisplayMetrics().density * 2;
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(width);
            mPaint.setColor(Color.parseColor("#FFC107"));
            canvas.drawRect(width / 2, width / 2, getWidth() - width / 2, getHeight() - width / 2, mPaint);
        }
        // Called last so the text is drawn over the fills, not hidden by them.
        super.onDraw(canvas);
    }
}
