/*
 * Needs SNSManager's static m_oAuth and m_Req, set when authorization began, plus the verifier
 * from the intent data. The activity finishes on every path: at once when either the verifier or
 * m_Req is missing, otherwise on the UI thread once the worker has stored the token or failed.
 */
package jp.co.evvatec;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

/*
    Twitter認証のコールバック("<package>.callback://CallBackActivity")で開かれる。
    リクエストトークンと verifier をアクセストークンに交換し、SNSManager が読む名前で保存して閉じる。
*/

public class CallBackActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Uri _uri = getIntent().getData();
        // getQueryParameter gives null when the callback URI lacks the parameter; a missing URI is
        // treated the same way.
        final String _verifier = (_uri != null) ? _uri.getQueryParameter("oauth_verifier") : null;
        // 認証が拒否された場合は verifier が無い
        if( _verifier == null || SNSManager.m_Req == null )
        {
            finish();
            return;
        }
        // The exchange is a network call, so it runs off the UI thread.
        new Thread( new Runnable() {
            public void run() {
                try 
                {
                    // m_oAuth and m_Req are read on the worker thread, so they must still be set
                    // when it runs.
                    AccessToken _token = SNSManager.m_oAuth.getOAuthAccessToken(SNSManager.m_Req, _verifier);
                    // commit() blocks until the values are written, which is allowed off the UI
                    // thread, so the token is stored before finish() is posted.
                    getSharedPreferences("ACCESS_TOKEN",MODE_PRIVATE).edit()
                        .putString("ACCESS_TOKEN_KEY", _token.getToken())
                        .putString("ACCESS_TOKEN_SECRET_KEY", _token.getTokenSecret())
                        .commit();
                }
                catch (TwitterException e)
                {
                    // On failure nothing is stored, and the activity still finishes.
                    e.printStackTrace();
                }
                // finish() is handed back to the UI thread, where Activity methods belong.
                runOnUiThread( new Runnable() {
                    public void run() {
                        finish();
                    }
                });
            }
        }).start();
    }
}
