/*
 * Holds one camera spot's data: id, titles, frame, overlay and video URLs, coordinates, sub
 * category and three boolean flags that default to false. It is Serializable so it can be passed
 * as an Intent extra.
 */
package jp.co.valralor.RocketBox;

import java.io.Serializable;

public class KokocameraItem implements Serializable {
	
	private static final long serialVersionUID = -1930658423596136932L;

	public int id;
	public String spotTitle;
	private String frameTitle;
	public String title;
	public String frameUrl;
	public String overlayUrl;
	public String videoUrl;
	public double latitude;
	public double longitude;
	public int subCategoryId;
	
	public boolean isTwitter = false;
	public boolean isFacebook = false;
	public boolean isWeibo = false;
	
	/**
	 * Returns frameTitle only when it is non-null and non-empty; otherwise returns title, which
	 * may itself be null.
	 */
	public String getFrameTitle() {
		if (frameTitle != null && frameTitle.length() > 0) {
			return frameTitle;
		}
		return title;
	}
	
	public void setFrameTitle(String frameTitle) {
		this.frameTitle = frameTitle;
	}
	
}
