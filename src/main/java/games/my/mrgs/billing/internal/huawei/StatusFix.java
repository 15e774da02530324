/*
 * Copies the code, message, resolution intent and pending resolution of a Huawei Status into a
 * Parcelable value, so the status can travel in an intent or saved state. startResolution launches
 * whichever target is present for a result. The PendingIntent wins when both are set. The private
 * Parcel constructor and writeToParcel must handle the fields in the same order.
 */
package games.my.mrgs.billing.internal.huawei;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;
import com.safedk.android.utils.Logger;

public final class StatusFix extends Result implements Parcelable {

    private final int statusCode;
    private final String statusMessage;
    private final Intent resolutionIntent;
    private final PendingIntent pendingResolution;

    public StatusFix(@NonNull final Status status) {
        this.statusCode = status.getStatusCode();
        this.statusMessage = status.getStatusMessage();
        this.resolutionIntent = status.getResolutionIntent();
        this.pendingResolution = status.getResolution();
    }

    /**
     * True when either launch target is set; startResolution does nothing otherwise.
     */
    public boolean hasResolution() {
        return (pendingResolution != null || resolutionIntent != null);
    }

    public void startResolution(final Activity activity,
                                int requestCode) throws IntentSender.SendIntentException {
        // With neither target set the call returns silently, and the caller never gets an activity
        // result.
        if (hasResolution()) {
            // When both targets are set, the PendingIntent is used. Its result comes back to the
            // activity's onActivityResult with the same requestCode.
            if (pendingResolution != null) {
                activity.startIntentSenderForResult(
                        pendingResolution.getIntentSender(), requestCode, null, 0, 0, 0
                );
            } else {
                safedkStartActivityForResult(activity, resolutionIntent, requestCode);
            }
        }
    }

    // Logs the call before starting the activity; a null intent is ignored.
    public static void safedkStartActivityForResult(Activity activity, Intent intent,
            int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /* Implementation of android.os.Parcelable */

    public static final Parcelable.Creator<StatusFix> CREATOR = new Creator<StatusFix>() {
        @Override
        public StatusFix createFromParcel(@NonNull Parcel source) {
            return new StatusFix(source);
        }

        @Override
        public StatusFix[] newArray(int size) {
            return new StatusFix[size];
        }
    };

    /**
     * Reads int, string, Intent, then PendingIntent, the order writeToParcel writes them; changing
     * one side alone misreads the parcel.
     */
    private StatusFix(@NonNull Parcel source) {
        this.statusCode = source.readInt();
        this.statusMessage = source.readString();
        this.resolutionIntent = source.readParcelable(Intent.class.getClassLoader());
        this.pendingResolution = source.readParcelable(PendingIntent.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // No flagged contents, such as file descriptors, are declared.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(statusCode);
        dest.writeString(statusMessage);
        dest.writeParcelable(resolutionIntent, flags);
        dest.writeParcelable(pendingResolution, flags);
    }
}
