/*
 * Describes an account's two-factor settings as parsed from a server JSON object: a setting name,
 * a status flag, and whether trusted devices and backup codes are allowed. Instances can also be
 * rebuilt from a Parcel through CREATOR, so they can pass between Android components. The JSON
 * path replaces a missing setting with "disabled". The Parcel path reads fields in exactly the
 * order writeToParcel writes them.
 */
package it.minnow.foldr.models;

import android.os.Parcel;
import android.os.Parcelable;

import it.minnow.foldr.utils.JSONUtils;
import it.minnow.foldr.utils.ParcelUtils;

import org.json.JSONObject;

public class Foldr2FASetting implements Parcelable {

    ////////////////////////////////////////////////////////////////////////////////
    //
    // PROPERTIES
    //
    ////////////////////////////////////////////////////////////////////////////////

    private String setting;
    private boolean status;
    private boolean allowTrustedDevices;
    private boolean allowBackupCode;

    ////////////////////////////////////////////////////////////////////////////////
    //
    // CONSTRUCTOR
    //
    ////////////////////////////////////////////////////////////////////////////////

    public Foldr2FASetting(Parcel parcel) {
        // The parcel must be positioned at data written by writeToParcel, since fields are read
        // back by position.
        readFromParcel(parcel);
    }

    public Foldr2FASetting(JSONObject jsonObject) {
        // These defaults are all overwritten by parseJSON. The booleans then take whatever
        // JSONUtils.getBoolean returns for keys that are absent.
        setting = "disabled";
        status = false;
        allowTrustedDevices = false;
        allowBackupCode = false;
        parseJSON(jsonObject);
    }

    private void parseJSON(JSONObject jsonObject) {
        setting = JSONUtils.getString(jsonObject, "setting");
        // A null from JSONUtils.getString becomes "disabled", so getSetting does not return null
        // for a JSON-built instance.
        if (setting==null) {
            setting = "disabled";
        }
        status = JSONUtils.getBoolean(jsonObject, "status");
        allowTrustedDevices = JSONUtils.getBoolean(jsonObject, "allow_trusted_devices");
        // The JSON key is the plural "allow_backup_codes" while the field name is singular.
        allowBackupCode = JSONUtils.getBoolean(jsonObject, "allow_backup_codes");
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // GETTERS
    //
    ////////////////////////////////////////////////////////////////////////////////

    public String getSetting() {
        return setting;
    }

    public boolean getStatus() {
        return status;
    }

    public boolean isAllowTrustedDevices() {
        return allowTrustedDevices;
    }

    public boolean isAllowBackupCode() {
        return allowBackupCode;
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // OVERRIDDEN
    //
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        return "Foldr2FASetting{" +
                "setting='" + setting + '\'' +
                ", status=" + status +
                ", allowTrustedDevices=" + allowTrustedDevices +
                ", allowBackupCode=" + allowBackupCode +
                '}';
    }

    ////////////////////////////////////////////////////////////////////////////////
    //
    // PARCELABLE
    //
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is setting, status, allowTrustedDevices, allowBackupCode. readFromParcel
        // must follow the same order, or values land in the wrong fields.
        dest.writeString(setting);
        ParcelUtils.writeBoolean(dest, status);
        ParcelUtils.writeBoolean(dest, allowTrustedDevices);
        ParcelUtils.writeBoolean(dest, allowBackupCode);
    }

    private void readFromParcel(Parcel parcel) {
        setting             = parcel.readString();
        status              = ParcelUtils.readBoolean(parcel);
        allowTrustedDevices = ParcelUtils.readBoolean(parcel);
        allowBackupCode     = ParcelUtils.readBoolean(parcel);
    }

    /**
     * Required by Parcelable. It rebuilds instances through the Parcel constructor, which
     * delegates to readFromParcel.
     */
    public static final Creator<Foldr2FASetting> CREATOR = new Creator<Foldr2FASetting>() {
        @Override
        public Foldr2FASetting createFromParcel(Parcel source) {
            return new Foldr2FASetting(source);
        }

        @Override
        public Foldr2FASetting[] newArray(int size) {
            return new Foldr2FASetting[size];
        }
    };

}
