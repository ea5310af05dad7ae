// Declares android.os.Bundle for aidl, as the SDK's framework.aidl would.
package android.os;

parcelable Bundle;
