/*
 * Models one configured service built from a JSON entry and its key. It keeps identity, title,
 * icon, enabled state and account details read from the nested "extra" and "account" objects. It
 * also works out a validity flag and an account check, and maps the icon name to a drawable with a
 * fallback. As a Parcelable, writeToParcel and readFromParcel must list the same fields in the
 * same order.
 */
package it.minnow.foldr.models;

import android.os.Parcel;
import android.os.Parcelable;

import it.minnow.foldr.R;
import it.minnow.foldr.utils.IconMap;
import it.minnow.foldr.utils.JSONUtils;
import it.minnow.foldr.utils.ParcelUtils;
import it.minnow.foldr.utils.StringUtils;

import org.json.JSONObject;

public class FoldrService implements Parcelable {
    /**
     * Parcelable factory that rebuilds services through the private Parcel constructor.
     */
    public static final Parcelable.Creator<FoldrService> CREATOR = new Parcelable.Creator<FoldrService>() {
        @Override
        public FoldrService createFromParcel(Parcel source) {
            return new FoldrService(source);
        }

        @Override
        public FoldrService[] newArray(int size) {
            return new FoldrService[size];
        }
    };

    /**
     * The key the service entry was stored under; it comes from the caller, not from the JSON.
     */
    private String key;
    private String id;
    private String title;
    private boolean enabled;
    private String accessType;
    private String accountDisplayName;
    private String accountEmail;
    private String icon;
    /**
     * Computed once at construction and carried through parcels instead of being worked out again.
     */
    private boolean isValid;

    /**
     * Account details sit two levels deep: json.extra.account. The access type sits in json.extra.
     */
    FoldrService(String key, JSONObject json) {
        this.key = key;
        this.id = JSONUtils.getString(json, "id");
        this.title = JSONUtils.getString(json, "title");
        this.enabled = JSONUtils.getBoolean(json, "enabled");
        this.icon = JSONUtils.getString(json, "icon");
        JSONObject extra = JSONUtils.getJSONObject(json, "extra");
        this.accessType = JSONUtils.getString(extra, "access_type");
        JSONObject account = JSONUtils.getJSONObject(extra, "account");
        this.accountDisplayName = JSONUtils.getString(account, "display_name");
        this.accountEmail = JSONUtils.getString(account, "email_address");

        // A service is valid only when id, title and icon are all present; enabled state and
        // account fields do not count.
        this.isValid = this.id != null
                && this.title != null
                && this.icon != null;
    }

    /**
     * True only for an enabled service whose account display name holds some non-whitespace text;
     * a disabled service never reports an account.
     */
    public boolean hasAccount() {
        return this.enabled && !StringUtils.isTextEmptyOrWhitespace(this.accountDisplayName);
    }

    /**
     * Looks up the icon name in IconMap; when that returns null, the generic server drawable is
     * used.
     */
    public int getIconId() {
        Integer iconId = IconMap.getFolderIcon(getIcon());
        return iconId != null ? iconId : R.drawable.device_server;
    }

    public String getKey() {
        return key;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isValid() {
        return isValid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "FoldrService{" +
                "key='" + key + '\'' +
                ", id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", enabled='" + enabled + '\'' +
                ", isValid='" + isValid + '\'' +
                '}';
    }

    /**
     * Nine values, seven strings then two booleans. readFromParcel must read them in this exact
     * order, or every later field gets the wrong value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeString(this.icon);
        dest.writeString(this.accountDisplayName);
        dest.writeString(this.accountEmail);
        dest.writeString(this.accessType);
        ParcelUtils.writeBoolean(dest, this.enabled);
        ParcelUtils.writeBoolean(dest, this.isValid);
    }

    private FoldrService(Parcel source) {
        readFromParcel(source);
    }

    private void readFromParcel(Parcel in) {
        key = in.readString();
        id = in.readString();
        title = in.readString();
        icon = in.readString();
        accountDisplayName = in.readString();
        accountEmail = in.readString();
        accessType = in.readString();
        enabled = ParcelUtils.readBoolean(in);
        isValid = ParcelUtils.readBoolean(in);
    }
}
