package jp.co.valralor.RocketBox;

import java.io.Serializable;

/**
 * 選択肢（スポット）一件。パーサが埋め、各画面が読む。
 * Text fields start empty, as the screens call length() on them; spotTitle, cameraUrl and
 * videoUrl stay null until an extra sets them. Items sort by distance, nearest first.
 */
public class BoxItem implements Serializable, Comparable<BoxItem> {

	private static final long serialVersionUID = 1L;

	public int id;
	public String title = "";
	public String catchyCopy = "";
	public String outline = "";
	public String address = "";
	public String building = "";
	public String floor = "";
	public double latitude;
	public double longitude;
	public String businessHours = "";
	public String closeDate = "";
	public String entranceFee = "";
	public String tel = "";
	public String pcUrl = "";
	public String extraUrl = "";
	public String thumbnailSmall = "";
	public String thumbnailLarge = "";
	public String videoDataUrl = "";
	public int videoSec;
	public int subCategoryId;
	public boolean isTake = false;
	public String cameraUrl;
	public String videoUrl;
	public String spotTitle;
	public int distance;

	public int compareTo(BoxItem another) {
		return Integer.compare(distance, another.distance);
	}
}
