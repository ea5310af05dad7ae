/*
 * Static entry points that a game activity calls to run banner, interstitial and icon ads. Most
 * public methods post one of the package's Runnable classes to the UI thread, and those runnables
 * read and write the static fields here, so InitAd must run before the others find a banner,
 * interstitial or icon loader. Icon ads are kept for one spot at a time, game (0) or menu (1), in
 * currentSpotFlag. setImobileIconAd clears the icon group and shows the loader for a new spot only
 * when that flag changes. The icons list collects icon views so that pause and resume can hide and
 * show them.
 */
package jp.co.evvatec;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.OnHierarchyChangeListener;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.ListIterator;

import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.maru.mrd.IconLoader;

public class AdManager
{
    /**
     * Found in the inflated banner layout by setAstaIconAd. Start and stop calls check it for null
     * because it stays unset when the icon branch is skipped.
     */
    static IconLoader<Integer> m_IconLoader = null;
    static ViewGroup m_IconViewGroup = null;
    /**
     * Null until InitAdRunnable inflates the banner layout, which happens only once.
     * BannerVisibility posts nothing while this is null.
     */
    static AdView m_BannerView = null;
    /**
     * Replaced on every InitAd run. LoadInterstitialRunnable and ShowInterstitialRunnable use it
     * without a null check, so InitAd must have run first.
     */
    public static InterstitialAd interstitialAd;
    static String unitID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    /**
     * Set when the interstitial reports a load and cleared after it is shown, so each loaded ad is
     * shown at most once.
     */
    public static boolean adloaded = false;
    static boolean isStopIcon = false; // アイコン停止中か？(false=動作中, true=停止中)
    static int currentSpotFlag = 1; //フッター, ヘッダーどちらのフラグが入っているか（0=ゲームスポット, 1=メニュースポット）// 初期表示はメニュー

    public static final String IMOBILE_PUBLISHER_ID = "YOUR_IMOBILE_PUBLISHER_ID";     //i-mobileから割り振られるパブリッシャーID
    public static final String IMOBILE_ICON_MEDIA_ID = "YOUR_IMOBILE_MEDIA_ID";
    public static final String IMOBILE_ICON_SPOT_ID_GAME_LEFT = "YOUR_IMOBILE_SPOT_ID_GAME_LEFT";
    public static final String IMOBILE_ICON_SPOT_ID_GANE_RIGHT = "YOUR_IMOBILE_SPOT_ID_GAME_RIGHT";
    public static final String IMOBILE_ICON_SPOT_ID_MENU_LEFT = "YOUR_IMOBILE_SPOT_ID_MENU_LEFT";
    public static final String IMOBILE_ICON_SPOT_ID_MENU_RIGHT = "YOUR_IMOBILE_SPOT_ID_MENU_RIGHT";

    /**
     * Icon views gathered from the hierarchy listener and from showIcon; null until the first icon
     * arrives or a spot is shown.
     */
    public static ArrayList<View> icons = null;


    /**
     * When isJapanese is true, scales the icon loader from the screen height and listens for icons
     * added to the view group; otherwise the group is hidden with GONE. Example: a height of 960
     * gives scale 9.6, baseline 20 and origin x 576.
     */
    static void setAstaIconAd(final Activity _activity, View layout, Resources res, boolean isJapanese, float screenHeight)
    {
        if(isJapanese)
        {
            final int topHeight = 100;

            //iconの20だけ高さを下げる
            int _baseline = (int) (20 * screenHeight / 960);
            float _scaleW = screenHeight / topHeight;
            float _scaleH = _scaleW;

            m_IconLoader = layout.findViewById(res.getIdentifier("icon_master", "id", _activity.getPackageName()));
            m_IconLoader.setScale(_scaleW,_scaleH);
            m_IconLoader.setSpacing(15);
            m_IconLoader.setOrigin(60 * _scaleW,_baseline);
            m_IconViewGroup = layout.findViewById(res.getIdentifier("icon_viewgroup", "id", _activity.getPackageName()));

            m_IconViewGroup.setOnHierarchyChangeListener(new OnHierarchyChangeListener()
            {
                @SuppressWarnings("deprecation")
                @Override
                public void onChildViewAdded(final View p, final View child)
                {
                    if(child != null)
                    {
                        // While icons are stopped, new children are hidden instead of registered.
                        if(!isStopIcon)
                        {
                            if(AdManager.icons == null)
                            {
                                AdManager.icons = new ArrayList<View>();
                            }
                            AdManager.icons.add(child);
                            child.setOnClickListener(new OnClickListener()
                            {
                                public void onClick(View arg0)
                                {
                                    // The cast requires the group this listener is set on to be an
                                    // IconLoader. The index is taken before the view is removed
                                    // from anything.
                                    int _index = ((IconLoader)p).indexOfChild(arg0);
                                    ListIterator it = AdManager.icons.listIterator();
                                    int cnt = 0;
                                    while(it.hasNext())
                                    {
                                        View currentView = (View)it.next();
                                        if(currentView== arg0)
                                        {
                                            break;
                                        }
                                        cnt++;
                                    }
                                    // If the view is not in the list, the loop ends with cnt equal
                                    // to the size and nothing is removed.
                                    if(cnt < AdManager.icons.size())
                                    {
                                        AdManager.icons.remove(cnt);
                                    }
                                    // The clicked icon is removed from the loader by its child
                                    // index, and the remaining icons are laid out again.
                                    m_IconLoader.deleteIconAt(_index, false);
                                    m_IconLoader.reLayout();
                                }
                            });
                        }else
                        {
                            child.setVisibility(View.INVISIBLE);
                        }

                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child)
                {

                }

            });
            m_IconLoader.startLoading();
        }else
        {
            m_IconViewGroup = layout.findViewById(res.getIdentifier("icon_viewgroup", "id", _activity.getPackageName()));
            m_IconViewGroup.setVisibility(View.GONE);
        }

    }

    /**
     * Returns the display density, for example 2.0 on an xhdpi screen.
     */
    public static double getCurrentDpiScale(Activity _activity)
    {
        DisplayMetrics dm = _activity.getResources().getDisplayMetrics();
        return dm.density;
    }

    /**
     * Registers the game and menu right-hand spots and builds a loader for each. The icon area
     * width is 640 scaled by width over 320, so a 720-wide screen gives a scale of 2.25 and a
     * width of 1440.
     */
    static void initImobileIconAd(Activity _activity, float screenWidth,float screenHeight)
    {
        double _scale = screenWidth / 320.0f;
        // アイコン表示枠のビュー幅は640px（幅320基準で拡大）
        int _iconAreaWidth = (int)(640 *_scale);

        // スクリーンの画像解像度問題のためdpi設定をここでする
        ImobileSdkAd.setDpi(getCurrentDpiScale(_activity));
        // registerSpotInline(アクティビティ, パブリッシャーID, メディアID, 広告スポットID, 表示幅)
        ImobileSdkAd.registerSpotInline(_activity, IMOBILE_PUBLISHER_ID, IMOBILE_ICON_MEDIA_ID, IMOBILE_ICON_SPOT_ID_GANE_RIGHT, _iconAreaWidth);
        // Each spot is registered first, then its loader is built under id 0 (the game spot) here
        // and id 1 (the menu spot) below, with a listener carrying the same id.
        ImobileIconLoader.Builder iconBuilder = new ImobileIconLoader.Builder();
        // setSpotId(アイコン広告の枠ID)
        iconBuilder.setSpotId(0, AdManager.IMOBILE_ICON_SPOT_ID_GANE_RIGHT);
        // setUnitInfo(アイコン広告インスタンス分散フラグ)
        // インスタンス分散を行う場合、arg0にtrueをセットしてください。
        iconBuilder.setUnitInfo(false);
        // build()
        // iconLoaderを返します。
        iconBuilder.build(_activity, new IconAdListener(0));


        ImobileSdkAd.registerSpotInline(_activity, IMOBILE_PUBLISHER_ID, IMOBILE_ICON_MEDIA_ID, IMOBILE_ICON_SPOT_ID_MENU_RIGHT, _iconAreaWidth);
        iconBuilder = new ImobileIconLoader.Builder();
        // setSpotId(アイコン広告の枠ID)
        iconBuilder.setSpotId(1, AdManager.IMOBILE_ICON_SPOT_ID_MENU_RIGHT);
        // setUnitInfo(アイコン広告インスタンス分散フラグ)
        // インスタンス分散を行う場合、arg0にtrueをセットしてください。
        iconBuilder.setUnitInfo(false);
        // build()
        // iconLoaderを返します。
        iconBuilder.build(_activity, new IconAdListener(1));

    }

    /**
     * isJapanese selects the icon setup; all setup runs on the UI thread.
     */
    public static void InitAd(final Activity _activity, boolean isJapanese, float wWidth, float wHeight)
    {
        // Posting makes InitAdRunnable run on the UI thread even when InitAd is called from
        // another thread.
        _activity.runOnUiThread(new InitAdRunnable(_activity, isJapanese, wWidth, wHeight));
    }

    public static void BannerVisibility(Activity _activity, boolean _visible)
    {
        // With no banner yet, the request is dropped rather than queued.
        if(m_BannerView != null)
        {
            _activity.runOnUiThread(new BannerVisibilityRunnable(_visible));
        }
    }

    public static void IconAdVisibility(final Activity _activity, boolean _visible)
    {
        _activity.runOnUiThread(new IconVisibilityRunnable(_visible, _activity));
    }

    public static void setGameModeIcon(final Activity _activity, boolean ingame)
    {
        _activity.runOnUiThread(new GameModeIconRunnable(ingame, _activity));
    }

    public static void loadInterstitialAd(Activity _activity) {
        _activity.runOnUiThread(new LoadInterstitialRunnable());
    }

    public static void showInterstitialAd(Activity _activity)
    {
        _activity.runOnUiThread(new ShowInterstitialRunnable());
    }

    public static void OnResume(Activity _activity)
    {
        // Icons are made visible on the calling thread right away; only restarting the loader is
        // posted.
        if(icons!= null)
        {
            for(View v: icons)
            {
                v.setVisibility(View.VISIBLE);
            }
        }
        _activity.runOnUiThread(new StartIconLoadingRunnable());
    }
    public static void onPause(Activity _activity)
    {
        // Mirrors OnResume: icons hide at once, and stopping the loader is posted.
        if(icons != null)
        {
            for(View v: icons)
            {
                v.setVisibility(View.INVISIBLE);
            }
        }
        _activity.runOnUiThread(new StopIconLoadingRunnable());
    }
    public static void onDestroy(Activity _activity)
    {
        // Unlike pause and resume, this runs directly on the calling thread.
        if(m_IconLoader != null)
        {
            m_IconLoader.stopLoading();
            m_IconLoader.setVisibility(View.INVISIBLE);
        }
    }
    static void setImobileIconAd(int flag, final Activity _activity)
    {
        if(m_IconViewGroup != null)
        {
            // Nothing happens when the requested spot is already current.
            boolean clearAndRerequest = currentSpotFlag != flag;
            if(clearAndRerequest)
            {
                if(m_IconViewGroup != null)
                {
                    // The old spot's icons are removed and the loader origin is reset to 0,0
                    // before the new spot is shown.
                    m_IconViewGroup.removeAllViews();
                    if(m_IconLoader != null)
                    {
                        m_IconLoader.setOrigin(0, 0);
                    }

                }
                // Set before posting. The runnable reads currentSpotFlag when it runs, so a switch
                // made after this one but before the runnable runs changes which loader it uses.
                currentSpotFlag = flag;
                _activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ImobileIconLoader iconLoader = ImobileIconLoader.getLoader(currentSpotFlag);
                        // Icons are shown only when a loader exists for the spot, canShowIcon
                        // allows it and readyIcon succeeds; otherwise the group stays empty.
                        if(iconLoader!=null)
                        {
                            //つかまっているminterval秒経過しているか判定。
                            if(iconLoader.canShowIcon())
                            {
                                // アイコンロード要求リクエストを行う。
                                if(iconLoader.readyIcon(currentSpotFlag,_activity)){
                                    //適当な空のレイアウトに表示要求対象のレイアウトを挿入する。
                                    if(icons == null)
                                    {
                                        AdManager.icons = new ArrayList<View>();
                                    }
                                    iconLoader.showIcon(icons);

                                }
                            }

                        }

                    }
                });
            }
        }
    }
}
