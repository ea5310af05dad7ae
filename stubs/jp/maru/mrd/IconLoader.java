/*
 * Stand-in for the icon ad SDK's view group (jp.maru.mrd.IconLoader; the ad service is not
 * served). It lays its children out in a row; placement calls are taken and not applied, and
 * loading and deleting are logged under the tag "IconLoader".
 */
package jp.maru.mrd;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

public class IconLoader<T> extends LinearLayout {
    public IconLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScale(float scaleX, float scaleY) {
    }

    public void setSpacing(int spacing) {
    }

    public void setOrigin(float x, float y) {
    }

    /**
     * Only logs; the real loader fetches and shows icon ads.
     */
    public void startLoading() {
        Log.i("IconLoader", "loading started");
    }

    public void stopLoading() {
        Log.i("IconLoader", "loading stopped");
    }

    public void deleteIconAt(int index, boolean animated) {
        Log.i("IconLoader", "icon " + index + " deleted");
        if (index < getChildCount()) {
            removeViewAt(index);
        }
    }

    public void reLayout() {
        requestLayout();
    }
}
