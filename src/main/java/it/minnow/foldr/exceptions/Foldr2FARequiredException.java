/*
 * Holds the setup data sent with a TWOFACTOR_SETUP_REQUIRED server error. The JSON constructor
 * copies the provider, secret, backup code, payload and three flags from the error's "extra"
 * object, and sets validity from which of these are present. Callers check isValid, then read the
 * secret directly or as an otpauth URI, the payload, and the backup code, which is withheld unless
 * backup codes are allowed. The object is a Parcelable, and writeToParcel and readFromParcel share
 * one field order.
 */
package it.minnow.foldr.exceptions;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import it.minnow.foldr.log.Logger;
import it.minnow.foldr.utils.JSONUtils;
import it.minnow.foldr.utils.ParcelUtils;

import java.util.Locale;

import org.json.JSONObject;

public class Foldr2FARequiredException extends FoldrBaseException implements Parcelable
{
    private String  provider;
    private String  secretCode;
    private String  backupCode;
    private String  payload;
    private boolean allowTrustedDevices;
    private boolean allowBackupCode;
    private boolean trustByDefault;
    private boolean isValid;

    public static final Creator<Foldr2FARequiredException> CREATOR = new Creator<Foldr2FARequiredException>()
    {
        @Override
        public Foldr2FARequiredException createFromParcel(Parcel parcel)
        {
            return new Foldr2FARequiredException(parcel);
        }

        @Override
        public Foldr2FARequiredException[] newArray(int size)
        {
            return new Foldr2FARequiredException[size];
        }
    };

    /**
     * Called only by CREATOR; it restores the fields in the order writeToParcel wrote them.
     */
    private Foldr2FARequiredException(Parcel parcel)
    {
        this.readFromParcel(parcel);
    }

    public Foldr2FARequiredException(JSONObject error)
    {
        String applianceCode = JSONUtils.getString(error, "code");
        if (applianceCode != null && applianceCode.equals("TWOFACTOR_SETUP_REQUIRED"))
        {
            // These locals start null, so if the extra object is missing they stay null and the
            // validity check below fails.
            String code = null;
            String backup = null;
            String payload = null;

            JSONObject extra = JSONUtils.getJSONObject(error, "extra");
            if (extra != null)
            {
                provider = JSONUtils.getString(extra, "provider");

                code     = JSONUtils.getString(extra, "secret");
                backup   = JSONUtils.getString(extra, "backup");
                payload  = JSONUtils.getString(extra, "payload");

                secretCode   = code;
                backupCode   = backup;
                this.payload = payload;

                allowTrustedDevices  = JSONUtils.getBoolean(extra, "allow_trusted_devices");
                // true is passed as the fallback for trust_default. Without an extra object,
                // trustByDefault keeps its field default of false.
                trustByDefault = JSONUtils.getBoolean(extra, "trust_default", true);
                allowBackupCode  = JSONUtils.getBoolean(extra, "allow_backup_codes");
            }

            // A required backup code that is missing makes the setup invalid. For example,
            // allow_backup_codes true with a secret and payload but no backup gives isValid false.
            if (allowBackupCode && backup == null)
            {
                isValid = false;
            }
            else
            {
                // Otherwise both the secret and the payload must be present; the backup code is
                // optional when backup codes are not allowed.
                isValid = (code != null && payload != null);
            }
        }
        else
        {
            // A different or missing code leaves every field at its default.
            isValid = false;
        }
    }

    public boolean isProviderSupportedForLegacy()
    {
        // An absent or empty provider counts as supported. Otherwise it must equal the built-in
        // name after lower-casing with the device locale.
        return (TextUtils.isEmpty(provider) || TextUtils.equals(provider.toLowerCase(Locale.getDefault()), "foldr"));
    }

    public boolean isAllowTrustedDevices()
    {
        return allowTrustedDevices;
    }

    public boolean isTrustByDefault()
    {
        return trustByDefault;
    }

    public boolean isAllowBackupCode()
    {
        return allowBackupCode;
    }

    public boolean isValid()
    {
        return isValid;
    }

    public String getSecretCode()
    {
        return secretCode;
    }

    public String getSecretCodeURL()
    {
        String result = null;
        String secretCode = getSecretCode();
        if (secretCode == null)
        {
            // A null secret is logged, and the method returns null instead of a URI.
            Logger.e("Foldr", "Cannot format a null secret code!");
        }
        else
        {
            result = String.format("otpauth://totp/%s?secret=%s", "Foldr", secretCode.replaceAll("\\s", ""));
        }
        return result;
    }

    public String getBackupCode()
    {
        String result = null;

        // The stored backup code is returned only when backup codes are allowed; otherwise callers
        // get null even if the server sent one.
        if (allowBackupCode)
        {
            result = backupCode;
        }

        return result;
    }

    public String getPayload()
    {
        return payload;
    }

    @Override
    public String toString()
    {
        return "Foldr2FARequiredException{" +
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
        // This must mirror readFromParcel field by field, including the string order secret,
        // backup, payload, provider.
        ParcelUtils.writeBoolean(parcel, isValid);
        ParcelUtils.writeBoolean(parcel, allowTrustedDevices);
        ParcelUtils.writeBoolean(parcel, allowBackupCode);
        parcel.writeString(secretCode);
        parcel.writeString(backupCode);
        parcel.writeString(payload);
        parcel.writeString(provider);
        ParcelUtils.writeBoolean(parcel, trustByDefault);
    }

    private void readFromParcel(Parcel parcel)
    {
        isValid = ParcelUtils.readBoolean(parcel);
        allowTrustedDevices = ParcelUtils.readBoolean(parcel);
        allowBackupCode = ParcelUtils.readBoolean(parcel);
        secretCode = parcel.readString();
        backupCode = parcel.readString();
        payload = parcel.readString();
        provider = parcel.readString();
        trustByDefault = ParcelUtils.readBoolean(parcel);
    }
}
