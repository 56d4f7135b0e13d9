/*
 * Holds the details of a server error whose code is TWOFACTOR_REQUIRED. The JSON constructor reads
 * the provider and three flags from the error's "extra" object, and marks the object valid only
 * for that code. Instances move between Android components as a Parcelable, and writeToParcel and
 * readFromParcel share one field order. Callers check isValid before trusting the flags.
 */
package it.minnow.foldr.exceptions;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import it.minnow.foldr.utils.JSONUtils;
import it.minnow.foldr.utils.ParcelUtils;

import java.util.Locale;

import org.json.JSONObject;

public class Foldr2FAChallengeException extends FoldrBaseException implements Parcelable
{
    private String  provider;
    private boolean allowTrustedDevices;
    private boolean allowBackupCode;
    private boolean trustByDefault;
    private boolean isValid;

    public static final Creator<Foldr2FAChallengeException> CREATOR = new Creator<Foldr2FAChallengeException>()
    {
        @Override
        public Foldr2FAChallengeException createFromParcel(Parcel parcel)
        {
            return new Foldr2FAChallengeException(parcel);
        }

        @Override
        public Foldr2FAChallengeException[] newArray(int size)
        {
            return new Foldr2FAChallengeException[size];
        }
    };

    /**
     * Called only by CREATOR; it restores the fields in the order writeToParcel wrote them.
     */
    private Foldr2FAChallengeException(Parcel parcel)
    {
        this.readFromParcel(parcel);
    }

    public Foldr2FAChallengeException(JSONObject error)
    {
        String applianceCode = JSONUtils.getString(error, "code");
        // Any other code, or a missing one, leaves isValid false, provider null and every flag
        // false.
        if (applianceCode != null && applianceCode.equals("TWOFACTOR_REQUIRED"))
        {
            isValid = true;

            JSONObject extra = JSONUtils.getJSONObject(error, "extra");
            if (extra != null)
            {
                provider = JSONUtils.getString(extra, "provider");

                allowTrustedDevices  = JSONUtils.getBoolean(extra, "allow_trusted_devices");
                // true is passed as the fallback for trust_default, while the other two flags use
                // the overload without a fallback.
                trustByDefault = JSONUtils.getBoolean(extra, "trust_default", true);
                allowBackupCode  = JSONUtils.getBoolean(extra, "allow_backup_codes");
            }
            else
            {
                // With no extra object the challenge is still valid and trust is on, matching the
                // fallback above, while trusted devices and backup codes stay off.
                trustByDefault = true;
                allowTrustedDevices = false;
                allowBackupCode = false;
            }
        }
        else
        {
            isValid = false;
        }
    }

    public boolean isProviderSupportedForLegacy()
    {
        // An absent or empty provider counts as supported. Otherwise the provider, lower-cased
        // with the device locale, must equal the built-in name.
        return (TextUtils.isEmpty(provider) || TextUtils.equals(provider.toLowerCase(Locale.getDefault()), "foldr"));
    }

    public boolean isTrustByDefault()
    {
        return trustByDefault;
    }

    public boolean isAllowTrustedDevices()
    {
        return allowTrustedDevices;
    }

    public boolean isAllowBackupCode()
    {
        return allowBackupCode;
    }

    public boolean isValid()
    {
        return isValid;
    }

    @Override
    public String toString()
    {
        return "Foldr2FAChallengeException{" +
                "allowTrustedDevices=" + allowTrustedDevices +
                ", allowBackupCode=" + allowBackupCode +
                ", isValid=" + isValid +
                '}';
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // This order must match readFromParcel exactly; moving one write shifts every value read
        // after it.
        ParcelUtils.writeBoolean(parcel, isValid);
        ParcelUtils.writeBoolean(parcel, allowTrustedDevices);
        ParcelUtils.writeBoolean(parcel, allowBackupCode);
        parcel.writeString(provider);
        ParcelUtils.writeBoolean(parcel, trustByDefault);
    }

    private void readFromParcel(Parcel parcel)
    {
        isValid = ParcelUtils.readBoolean(parcel);
        allowTrustedDevices = ParcelUtils.readBoolean(parcel);
        allowBackupCode = ParcelUtils.readBoolean(parcel);
        provider = parcel.readString();
        trustByDefault = ParcelUtils.readBoolean(parcel);
    }
}
