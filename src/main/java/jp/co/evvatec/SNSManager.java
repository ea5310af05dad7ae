/*
 * Shares text to Twitter through twitter4j and to LINE through an intent, and shows toasts when a
 * tweet completes. Twitter state is kept in static fields. RequestOAuth and IsAccessTwitter load a
 * saved access token from shared preferences. RequestOAuth also records the activity and consumer
 * keys, and if no token is found it opens the browser at the authorization page. Both PostTweet
 * overloads use those statics and do nothing without a token, so RequestOAuth must run first to
 * set the keys and the toast activity.
 */
package jp.co.evvatec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationContext;

/*
    Twitter(Twitter4j) ・ LINE に関するSNS操作プラグイン
*/

public class SNSManager
{
    /**
     * Public request token and OAuth object from the last RequestOAuth call that had no token;
     * m_Req is reset to null before each new request.
     */
    public static RequestToken m_Req         = null;
    public static OAuthAuthorization m_oAuth = null;
    /**
     * Activity used for tweet toasts; only RequestOAuth sets it.
     */
    private static Activity MainActivity     = null;
    private static String ConsumerKey        = "";         //コンシーマキー
    private static String ConsumerSecret     = "";     //コンシーマシークレットキー
    /**
     * Cached token; while it is null, both PostTweet overloads return without doing anything.
     */
    private static AccessToken m_Token       = null;
    
    /*
    **  Twitter OAuth認証
        @_activity  アクティビティ
        @_consumerKey Twitter端末アプリ登録申請で得たコンシューマーキー
        @_consumerSecretKey Twitter端末アプリ登録申請で得たコンシューマーシークレットキー
    */
    public static void RequestOAuth(Activity _activity,String _consumerKey,String _consumerSecretKey) {
        
        MainActivity  = _activity;
        // Storage is read only when no token is cached, so a cached token is reused as is.
        if ( m_Token == null ) 
        {  
            m_Token = LoadAccessToken( _activity );
        }
        ConsumerKey    = _consumerKey; 
        ConsumerSecret = _consumerSecretKey;
        // Authorization starts only without a token; with one, the method just records the
        // activity and keys.
        if ( m_Token == null ) 
        {
            Configuration _conf = ConfigurationContext.getInstance();
            m_oAuth = new OAuthAuthorization(_conf);
            m_oAuth.setOAuthConsumer(ConsumerKey, ConsumerSecret);
            
            m_Req = null;
            try 
            {
                String _packageName  = _activity.getPackageName();
                m_Req = m_oAuth.getOAuthRequestToken(_packageName + ".callback://CallBackActivity");
            }
            catch (TwitterException e)
            {
                // On failure the exception is only printed and m_Req stays null.
                e.printStackTrace();
            }
            
            //リクエストトークン取得に失敗した場合は認証画面を開かない
            if ( m_Req != null )
            {
                String _uri = m_Req.getAuthorizationURL();
                // Opens the authorization URL with ACTION_VIEW, usually in a browser.
                _activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(_uri)));
            }
        }
    }
    
    /*
        Twitterツイート
        @_text ツイートデータ
        @_lang 言語種別
    */
    public static void PostTweet(String _text,String _lang)
    {
        if( m_Token != null )
        {
            Twitter _twitter = new TwitterFactory().getInstance();
            _twitter.setOAuthConsumer(ConsumerKey, ConsumerSecret);
            _twitter.setOAuthAccessToken(m_Token);
    
            try 
            {
                // A blocking network call; the toast appears only if no TwitterException is
                // thrown, and its text is Japanese only when _lang equals "_j".
                _twitter.updateStatus( _text );
                ToastView(MainActivity,_lang.equals("_j") ? "ツイートが完了しました" : "Tweet complete!");
            }
            catch (TwitterException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /*
        Twitterテキスト＆画像ツイート
        @_text  ツイートデータ
        @_pngImage PNG画像(byte[])
        @_lang 言語種別
    */
    public static void PostTweet(String _text,byte[] _pngImage,String _lang)
    {
        if( m_Token != null )
        {
            Twitter _twitter = new TwitterFactory().getInstance();
            _twitter.setOAuthConsumer(ConsumerKey, ConsumerSecret);
            _twitter.setOAuthAccessToken(m_Token);
        
            StatusUpdate _status = new StatusUpdate(_text);
            InputStream inputStream = new ByteArrayInputStream(_pngImage);
            // Attaches the PNG bytes as media named "test", read from an in-memory stream.
            _status.media("test",inputStream);
            
            try 
            {
                _twitter.updateStatus(_status);
                ToastView(MainActivity,_lang.equals("_j") ? "ツイートが完了しました" : "Tweet complete!");
            }
            catch (TwitterException e)
            {
                e.printStackTrace();
            }
        }   
    }    

    /*
        アクセストークンロード
        @_activity  アクティビティ
    */
    private static AccessToken LoadAccessToken(Activity _activity) 
    {
    
        // Both the token and the secret must be present, or null is returned.
        SharedPreferences preferences = _activity.getSharedPreferences("ACCESS_TOKEN",Context.MODE_PRIVATE);
        // Reads from the private "ACCESS_TOKEN" preferences file; a missing key comes back as
        // null.
        String _token   = preferences.getString("ACCESS_TOKEN_KEY",null);
        String _sectoke = preferences.getString("ACCESS_TOKEN_SECRET_KEY",null);
    
        return (_token != null && _sectoke != null) ? new AccessToken(_token,_sectoke) : null;
    }

    /*
        LINEテキストのみ送信
        @_activity  アクティビティ
        @_text ライン送信データ
    */
    public static void PostLine(Activity _activity,String _text)
    {
        // Without LINE installed, its store page is opened instead of sending.
        if( IsInstallLine( _activity ))
        {
            // Any exception here, e.g. a bad URI or no activity to handle it, is silently ignored.
            try 
            {
                // Encodes the text for the URI with the platform default charset, so a space
                // becomes "+".
                String _encodeTxt = URLEncoder.encode( _text );
                Intent _intent = Intent.parseUri("line://msg/text/" + _encodeTxt, Intent.URI_INTENT_SCHEME);
                _activity.startActivity(_intent);
            }
            catch(Exception e){}
        }
        else
        {
            Uri _uri = Uri.parse("market://details?id=jp.naver.line.android");
            Intent _intent = new Intent(Intent.ACTION_VIEW, _uri);
            _activity.startActivity(_intent);
        }
    }
    
    /*
        LINEアプリインストール状態確認
        @_activity  アクティビティ
    */
    private static boolean IsInstallLine(Activity _activity)
    {
        String _appId = "jp.naver.line.android";
        PackageManager packageManager = _activity.getPackageManager();
        try 
        {
            // Not installed makes this throw NameNotFoundException, which becomes false.
            packageManager.getPackageInfo(_appId,PackageManager.GET_ACTIVITIES);
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
            return false;
        }
        return true;
    }
    
    /*
        Twitterアクセス可能か
        @_activity  アクティビティ
    */
    public static boolean IsAccessTwitter(Activity _activity) 
    {
        // Always reloads from preferences, replacing any cached token, even with null.
        m_Token = LoadAccessToken( _activity );
        return (m_Token != null) ? true : false; 
    }
    
    /*
        Toastビュー
        @_activity  アクティビティ
        @_msg メッセージ
    */
    public static void ToastView(final Activity _activity,final String _msg)
    {
        // Posted to the UI thread so the tweet methods can call it from any thread.
        _activity.runOnUiThread( new Runnable() {
            public void run() {
                Toast.makeText(_activity,_msg,Toast.LENGTH_LONG).show();
            }
        });
    }   

}
