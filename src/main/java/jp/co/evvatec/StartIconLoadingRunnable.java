/*
 * Restarts the icon loader on the UI thread when one has been set.
 */
package jp.co.evvatec;

class StartIconLoadingRunnable implements Runnable {
    @Override
    public void run()
    {
        if (AdManager.m_IconLoader != null)
        {
            AdManager.m_IconLoader.startLoading();
        }
    }
}
