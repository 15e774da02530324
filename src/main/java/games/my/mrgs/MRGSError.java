/*
 * Carries an error as a domain, a numeric code and a message, fixed after construction, and can be
 * passed between Android components as a Parcelable. The public constructors log the message; the
 * parcel constructor does not.
 */
package games.my.mrgs;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * This class contains the information about occurred error
 */
public class MRGSError implements Parcelable
{
    /**
     * The two-argument constructor stores whatever value this field holds when it runs, because
     * the field is not final.
     */
    public static String MRGS_DOMAIN                = "games.my.mrgs";

    private final String domain;
    private final int code;
    private final String message;

    public MRGSError(String errorDomain, int errorCode, String errorText)
    {
        domain = errorDomain;
        code = errorCode;
        message = errorText;
        MRGSLog.vp("MRGSError " + errorText);
    }

    public MRGSError(int errorCode, String errorText)
    {
        this(MRGS_DOMAIN, errorCode, errorText);
    }

    /**
     * Error domain.
     */
    public String getDomain()
    {
        return domain;
    }

    /**
     * Numeric identifier of an error.
     */
    public int getErrorCode()
    {
        return code;
    }

    /**
     * Human readable description of an error.
     */
    public String getErrorText()
    {
        return message;
    }

    @NonNull
    @Override
    public String toString()
    {
        return "MRGSError{" +
                "errorCode=" + code +
                ", errorText='" + message + '\'' +
                ", errorDomain='" + domain + '\'' +
                '}';
    }

    protected MRGSError(Parcel in)
    {
        // Reads the fields in the same order writeToParcel writes them (domain, code, message). If
        // one order changes without the other, the values land in the wrong fields.
        domain = in.readString();
        code = in.readInt();
        message = in.readString();
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(domain);
        dest.writeInt(code);
        dest.writeString(message);
    }

    /**
     * Android finds this static field by name to rebuild instances from a Parcel and to create
     * typed arrays of them.
     */
    public static final Creator<MRGSError> CREATOR = new Creator<MRGSError>()
    {
        @Override
        public MRGSError createFromParcel(Parcel in) {
            return new MRGSError(in);
        }

        @Override
        public MRGSError[] newArray(int size) {
            return new MRGSError[size];
        }
    };
}
