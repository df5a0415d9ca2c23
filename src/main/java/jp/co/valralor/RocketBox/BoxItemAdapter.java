/*
 * Fills each list row from one BoxItem. Rows are recycled, so every view a row can show is set to
 * visible or gone on each call, never just when it is needed. Distances are formatted in metres or
 * kilometres. The bookmark mark comes from an id list that the owner supplies through
 * setBookmarkId.
 */
package jp.co.valralor.RocketBox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 選択肢一覧のアダプタ: one row per item with its title, distance (none for -1), thumbnail and the
 * bookmark, coupon and video-length marks.
 */
public class BoxItemAdapter extends ArrayAdapter<BoxItem> {

	private final LayoutInflater inflater;
	private final int layoutId;
	/**
	 * Ids of bookmarked spots; may be replaced by null, which the row code treats as no bookmarks.
	 */
	private List<Integer> bookmarkId = new ArrayList<Integer>();

	public BoxItemAdapter(Context context, int layoutId) {
		super(context, layoutId);
		this.layoutId = layoutId;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setBookmarkId(List<Integer> bookmarkId) {
		this.bookmarkId = bookmarkId;
		// Redraws rows already on screen so their bookmark marks match the new list.
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(layoutId, parent, false);
		}
		BoxItem item = getItem(position);

		((TextView) view.findViewById(R.id.listItemTitle)).setText(item.title);

		TextView distance = (TextView) view.findViewById(R.id.listItemDistance);
		if (item.distance < 0) {
			distance.setVisibility(View.GONE);
		} else {
			distance.setVisibility(View.VISIBLE);
			// Kilometres are truncated to one decimal: 1234 gives 1234/100 = 12, then 1.2 km; 999
			// stays "999 m".
			distance.setText(item.distance >= 1000 ? (item.distance / 100 / 10.0f) + " km" : item.distance + " m");
		}

		ImageView thumbnail = (ImageView) view.findViewById(R.id.listItemThumbnail);
		// The placeholder is set first so a recycled row doesn't show the previous item's picture
		// while the new one downloads.
		thumbnail.setImageResource(R.drawable.thumbnail_back);
		thumbnail.setTag(item.thumbnailSmall);
		if (item.thumbnailSmall.length() > 0) {
			new ImageDownloadTask(thumbnail).execute(item.thumbnailSmall);
		}

		boolean isBookmark = bookmarkId != null && bookmarkId.contains(item.id);
		view.findViewById(R.id.listItemBookmark).setVisibility(isBookmark ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.listItemCoupon).setVisibility(item.extraUrl.length() > 0 ? View.VISIBLE : View.GONE);

		TextView videoSec = (TextView) view.findViewById(R.id.listItemVideoSec);
		if (item.videoSec > 0) {
			videoSec.setVisibility(View.VISIBLE);
			// Minutes and zero-padded seconds: 125 gives "2:05".
			videoSec.setText(String.format("%d:%02d", item.videoSec / 60, item.videoSec % 60));
		} else {
			videoSec.setVisibility(View.GONE);
		}
		return view;
	}
}
