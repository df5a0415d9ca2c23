/*
 * Static helpers decide whether a new location fix should replace the current one, and pick the
 * better of the GPS and network last-known fixes. Both use a two-minute freshness window and
 * accuracy limits in meters.
 */
package jp.co.valralor.RocketBox;

import android.location.Location;
import android.location.LocationManager;

import java.util.Date;

public class BestLocationManager {

	/**
	 * Two minutes in milliseconds, compared against differences of Location.getTime values.
	 */
	private static final int VALID_TIME = 2 * 60 * 1000;

	/**
	 * 緯度・経度は、ある程度信ぴょう性があり（２分以上新しい、もしくは精度が上がっている）
	 * またはプロバイダが同じ場合は更新する
	 */
	public static boolean isUpdateLocation(Location currentLocation, Location newLocation) {
		boolean result = false;

		if (newLocation != null) {
			// The checks run in order: no current fix, a new fix more than two minutes newer,
			// better accuracy, or accuracy worse by under 5000 m from the same provider. Example:
			// a current fix of 50 m and a new one of 3000 m from the same provider differ by 2950,
			// which is under 5000, so the fix updates; from a different provider it does not.
			if (currentLocation == null) {
				result = true;
			} else if (newLocation.getTime() - currentLocation.getTime() > VALID_TIME) {
				// 時間で比較。同じ時間でのGPSとネットワークを比較する場合は無いはず。
				// ２つの時間の差が２分より大きければ新しいデータを使う
				result = true;
			} else if ((int)(newLocation.getAccuracy() - currentLocation.getAccuracy()) < 0) {
				// 精度で比較。有効時間内で精度が上がっている。ユーザが移動した可能性が高い⇒更新
				result = true;
				// 精度の低下が５km未満で、プロバイダが同じ場合も更新
			} else if ((int)(newLocation.getAccuracy() - currentLocation.getAccuracy()) < 5000 && currentLocation.getProvider().equals(newLocation.getProvider())) {
				result = true;
			}
		}

		return result;
	} 
	
	/**
	 * 無効とするGPS測定値　２分以上経過or精度１ｋｍ超
	 * 無効とするネットワーク測定値　精度５ｋｍ超
	 */
	public static Location getLastKnownLocation(LocationManager locationManager) {
		Location result;
		
		long now = new Date().getTime();
		
		Location gpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// GPS fixes are dropped when older than two minutes or less accurate than 1000 m. Network
		// fixes are dropped only when accuracy exceeds 5000 m, with no age check.
		if (gpsLoc != null && (now - gpsLoc.getTime() > VALID_TIME || gpsLoc.getAccuracy() > 1000)) {
			gpsLoc = null;
		}

		Location networkLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (networkLoc != null && networkLoc.getAccuracy() > 5000) {
			networkLoc = null;
		}
		
		result = null;
		// When both fixes survive, the newer one wins and a tie goes to network. Null is returned
		// if neither survives.
		if (gpsLoc != null && networkLoc != null) {
			if (gpsLoc.getTime() > networkLoc.getTime()) {
				result = gpsLoc;
			} else {
				result = networkLoc;
			}
		}
		else if (gpsLoc != null) {
			result = gpsLoc;
		}
		else if (networkLoc != null) {
			result = networkLoc;
		}

		return result;
	}
}
