/*
 * Static helpers that check whether a package is installed, open a fixed store listing, and read a
 * fixed package's version name.
 */
package jp.co.evvatec;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

/*
    ユーティリティプラグイン
*/

public class UtilityPlugin {
    /*
        インストール判定
        @_activity アクティビティ
        @_package  パッケージ名
    */
	public static boolean IsInstallApplication(Activity _activity,String _package)
	{
		PackageManager packageManager = _activity.getPackageManager();
		try {
			// A missing package makes this throw NameNotFoundException, which becomes false.
			packageManager.getPackageInfo(_package, PackageManager.GET_ACTIVITIES);
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			return false;
		}
		return true;
	}
	
	/*
        ストア起動
        @_activity アクティビティ
    */
	public static void OpenStore(Activity _activity)
	{
		// Always opens the same listing, whatever app calls it.
		Uri _uri = Uri.parse("market://details?id=jp.co.evvatec.balancekan");
		Intent _intent = new Intent(Intent.ACTION_VIEW, _uri);
		_activity.startActivity(_intent);
	}
	
	/*
        アプリケーションバージョン取得
        @_activity アクティビティ
    */
	public static String GetApplicationVersionName(Activity _activity)
	{
	    String _VersionName = "";
		PackageManager _pm = _activity.getPackageManager();
		try 
		{
		    // Reads a fixed package's version, not the caller's; if it is not installed the result
		    // stays "".
		    PackageInfo _pi = _pm.getPackageInfo("jp.co.evvatec.physics", PackageManager.GET_META_DATA);
		    _VersionName = _pi.versionName;
		} 
		catch (PackageManager.NameNotFoundException e) {}
		
		return _VersionName;
	}
}
