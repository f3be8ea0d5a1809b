/*
 * Builds the update prompt entirely in code: a black, full-size vertical panel holding a header
 * row (title plus close icon), a scrolling text area for release notes, a size line and a
 * DownloadProgressButton. init, called from the constructor, creates and adds all the children.
 * The getters hand them out so the caller can set texts and attach listeners. The content area's
 * line limit depends on the screen's aspect at construction time.
 */
package cc.sylerel.framework.updateplugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;

public class CustomDialogView extends LinearLayout implements Serializable {

	private ImageView mCloseView;
	private TextView mTitleView;
	private DownloadProgressButton mDownloadButton;
	private TextView mContentView;
	private TextView mSizeView;
	private Activity mActivity;
	/**
	 * Return codes of getOrientations; they are instance fields, so compare only against this
	 * view's own values.
	 */
	int ORIENTATION_VERTICAL = 1;
	int ORIENTATION_HORIZONTAL = 2;

	public CustomDialogView(Context context, Activity activity) {
		super(context);
		mActivity = activity;
		init();
	}

	/**
	 * Builds the whole tree once, and the add order (header row, content, size, button) is the
	 * top-to-bottom order on screen.
	 */
	private void init() {
		int parentPadding = dp2px(15);
        setPadding(parentPadding, parentPadding, parentPadding, parentPadding);
		ViewGroup.LayoutParams parentParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setLayoutParams(parentParams);
		setBackgroundColor(Color.parseColor("#000000"));
		setOrientation(LinearLayout.VERTICAL);

		LinearLayout subLayout = new LinearLayout(getContext());
		ViewGroup.LayoutParams subParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		subLayout.setLayoutParams(subParams);
		subLayout.setOrientation(LinearLayout.HORIZONTAL);
		mTitleView = new TextView(getContext());
		mTitleView.setTextSize(20f);
		mTitleView.setTextColor(Color.parseColor("#FFFFFF"));
		mTitleView.setText("是否升级到最新的版本？");
		// Zero width with weight 1 makes the title take whatever space the fixed 20dp close icon
		// leaves in the row. Because the title is single-line and ellipsized, a long title ends in
		// an ellipsis instead of pushing the icon out.
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		mTitleView.setEllipsize(TextUtils.TruncateAt.END);
		mTitleView.setSingleLine();
		mTitleView.setLayoutParams(titleParams);
		mCloseView = new ImageView(getContext());
		mCloseView.setLayoutParams(new ViewGroup.LayoutParams(dp2px(20),
				dp2px(20)));
		// The close icon is decoded from the Base64 text in PictureDatas.picDatas rather than
		// loaded from a resource.
		byte[] datas = Base64.decode(PictureDatas.picDatas, Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(datas, 0, datas.length);
		mCloseView.setImageBitmap(bitmap);
		subLayout.addView(mTitleView, 0);
		subLayout.addView(mCloseView, 1);
		addView(subLayout);

		mContentView = new TextView(getContext());
		mContentView.setTextSize(18f);
		mContentView.setTextColor(Color.parseColor("#FFFFFF"));
		mContentView.setText("游戏版本新特性：");
		// Chosen once at construction: portrait allows 10 lines and landscape 5, and rotating
		// later doesn't change it.
		if(getOrientations() == ORIENTATION_VERTICAL) {
			mContentView.setMaxLines(10);
		} else {
			mContentView.setMaxLines(5);
		}
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		linearParams.setMargins(0, dp2px(15), 0, 0);
		mContentView.setLayoutParams(linearParams);
		// Without this movement method, text beyond the max line count would be cut off; with it,
		// the notes scroll inside the view.
		mContentView.setMovementMethod(ScrollingMovementMethod.getInstance());
		
		mSizeView = new TextView(getContext());
		mSizeView.setTextSize(18f);
		mSizeView.setTextColor(Color.parseColor("#FFFFFF"));
		mSizeView.setText("更新大小为：");
		LinearLayout.LayoutParams sizeParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		sizeParams.setMargins(0, dp2px(5), 0, 0);
		mSizeView.setLayoutParams(sizeParams);

		mDownloadButton = new DownloadProgressButton(getContext());
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, dp2px(40));
		// Insets the button 15dp from each side, on top of the parent's own 15dp padding.
		buttonParams.setMargins(dp2px(15), dp2px(10), dp2px(15), 0);
		mDownloadButton.setLayoutParams(buttonParams);
		addView(mContentView);
		addView(mSizeView);
		addView(mDownloadButton);
	}

	/**
	 * Compares the default display's pixel width and height: 1080 by 1920 gives
	 * ORIENTATION_VERTICAL, while 1920 by 1080 or a square screen gives ORIENTATION_HORIZONTAL.
	 */
	public int getOrientations() {
		WindowManager wm = (WindowManager) getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();

		return width < height ? ORIENTATION_VERTICAL : ORIENTATION_HORIZONTAL;
	}

	public TextView getTitleView() {
		return mTitleView;
	}

	public DownloadProgressButton getDownloadButton() {
		return mDownloadButton;
	}

	public ImageView getCloseView() {
		return mCloseView;
	}

	public TextView getSizeView() {
		return mSizeView;
	}

	public TextView getContentView() {
		return mContentView;
	}

	/**
	 * Converts dp to pixels with the display density and truncates the result: at density 2.0, 15
	 * becomes 30; at 1.5, 15 becomes 22 because 22.5 is cut.
	 */
	private int dp2px(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				value, getResources().getDisplayMetrics());
	}
}
