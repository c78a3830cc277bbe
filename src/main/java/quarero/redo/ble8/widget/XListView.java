package quarero.redo.ble8.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a pull-down header on top: pulling the list down from its first row past the
 * header's height and letting go calls IXListViewListener.onRefresh, and stopRefresh puts the
 * header away again. The header is row 0, so adapter positions are one less than list positions.
 */
public class XListView extends ListView {
	/** The header grows by the pulled distance divided by this, so the pull feels stiff. */
	private static final float OFFSET_RATIO = 1.8f;

	private IXListViewListener mListViewListener;
	private LinearLayout mHeader;
	private TextView mHintView;
	private TextView mTimeView;
	/** Height of the header's content; a pull past it starts a refresh. */
	private int mHeaderHeight;
	private int mVisibleHeight;
	private boolean mRefreshing;
	private float mLastY = -1;

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeaderHeight = (int) (60 * getResources().getDisplayMetrics().density);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER);
		mHintView = new TextView(context);
		mTimeView = new TextView(context);
		content.addView(mHintView);
		content.addView(mTimeView);
		mHeader = new LinearLayout(context);
		mHeader.setGravity(Gravity.BOTTOM);
		mHeader.addView(content, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, mHeaderHeight));
		mHeader.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		// Not selectable, so a tap on the header reaches no item click listener.
		addHeaderView(mHeader, null, false);
		setVisibleHeight(0);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListViewListener = listener;
	}

	public void stopRefresh() {
		mRefreshing = false;
		setVisibleHeight(0);
	}

	/** This list loads no further pages, so there is nothing to stop. */
	public void stopLoadMore() {
	}

	public void setRefreshTime(String time) {
		mTimeView.setText("上次刷新: " + time);
	}

	private void setVisibleHeight(int height) {
		mVisibleHeight = height;
		if (!mRefreshing) {
			mHintView.setText(height > mHeaderHeight ? "松开刷新" : "下拉刷新");
		}
		mHeader.getLayoutParams().height = height;
		mHeader.requestLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			if (!mRefreshing && getFirstVisiblePosition() == 0 && (mVisibleHeight > 0 || deltaY > 0)) {
				setVisibleHeight(Math.max(0, mVisibleHeight + (int) (deltaY / OFFSET_RATIO)));
				return true;
			}
			break;
		default:
			mLastY = -1;
			if (!mRefreshing && mVisibleHeight > mHeaderHeight) {
				mRefreshing = true;
				mHintView.setText("正在刷新...");
				setVisibleHeight(mHeaderHeight);
				if (mListViewListener != null) {
					mListViewListener.onRefresh();
				}
			} else if (!mRefreshing) {
				setVisibleHeight(0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
