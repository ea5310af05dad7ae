/*
 * Stand-in for i-mobile's failure reasons (the i-mobile ad service is not served).
 */
package jp.co.imobile.sdkads.android;

public enum FailNotificationReason {
    PARAM
}
