package jp.co.valralor.RocketBox;

/**
 * クーポン画面: shows the coupon page given in "url" as WebActivity shows a page, and tracks it
 * under the spot's "id".
 */
public class CouponActivity extends WebActivity {

	@Override
	protected void onResume() {
		super.onResume();
		TrackerManager.trackingPageCoupon(getIntent().getIntExtra("id", 0));
	}
}
