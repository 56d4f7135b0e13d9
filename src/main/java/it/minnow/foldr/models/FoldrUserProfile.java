/*
 * Builds a user profile from a server's JSON reply and passes it between Android components as a
 * Parcelable. The JSON constructor reads the username and display name at the top level, then
 * parseConfig pulls the API version, password and two-factor settings, group rights, contact
 * details, linked cloud services, search and single sign-on options out of the nested "config"
 * object. The private Parcel constructor is reached only through CREATOR. writeToParcel and
 * readFromParcel must handle the fields in exactly the same order, because the parcel holds values
 * without field names.
 */
package it.minnow.foldr.models;

import android.os.Parcel;
import android.os.Parcelable;

import it.minnow.foldr.log.Logger;
import it.minnow.foldr.utils.JSONUtils;
import it.minnow.foldr.utils.ParcelUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class FoldrUserProfile implements Parcelable {
    /**
     * True only when both username and displayName were found; nothing in config affects it.
     */
    private boolean isValid;
    private String server;
    private String username;
    private String displayName;
    private boolean canChangePassword;
    private Date datePasswordExpires;
    private boolean canCreateGroups;

    private String phone;
    private String email;
    private boolean canJoinGroups;
    private long apiVersion;
    private boolean searchEnabled;

    /**
     * Stays false unless config.sso.sp.enabled is true, because parseConfig only assigns it inside
     * that check.
     */
    private boolean useCredentials;

    // Services
    private ArrayList<FoldrService> services;

    // Security
    private Foldr2FASetting twoFactorSecurity;

    /**
     * Used only by CREATOR; readFromParcel fills every field in the order writeToParcel wrote
     * them.
     */
    private FoldrUserProfile(Parcel in) {
        readFromParcel(in);
    }

    public FoldrUserProfile(String server, JSONObject json) {
        username = JSONUtils.getString(json, "username");
        displayName = JSONUtils.getString(json,"displayname", "display_name"); // Handle two possible spellings (displayname and display_name)

        this.server = server;
        // parseConfig runs before the validity check, but the check looks only at the two
        // top-level strings, so a reply without any config still gives a valid profile.
        parseConfig(json);

        // A valid UserProfile requires at least a username and a displayname
        isValid = (username != null) && (displayName != null);
    }

    /**
     * Reads fixed paths under "config": security and security.twofactor, groups, search, sso.sp,
     * me.phone.user, me.email.user, and one object per service name under services.
     */
    private void parseConfig(JSONObject json) {
        // Set defaults
        canChangePassword = false;
        datePasswordExpires = null;
        canCreateGroups = false;
        canJoinGroups = false;

        // Extract base groups
        JSONObject config = JSONUtils.getJSONObject(json, "config");
        JSONObject security = JSONUtils.getJSONObject(config, "security");
        JSONObject twofactor = JSONUtils.getJSONObject(security, "twofactor");

        JSONObject groups = JSONUtils.getJSONObject(config, "groups");
        JSONObject search = JSONUtils.getJSONObject(config, "search");

        JSONObject sso = JSONUtils.getJSONObject(config, "sso");

        // Extract api
        apiVersion = JSONUtils.getLong(config, "api");

        // Extract security
        canChangePassword = JSONUtils.getBoolean(security, "change_password");
        datePasswordExpires = JSONUtils.getDate(security, "password_expires");
        // twoFactorSecurity is always assigned here, which writeToParcel relies on when it calls
        // into it.
        twoFactorSecurity = new Foldr2FASetting(twofactor);

        // Extract groups
        canCreateGroups = JSONUtils.getBoolean(groups, "create");
        canJoinGroups = JSONUtils.getBoolean(groups, "join");

        // Extract profile
        JSONObject me = JSONUtils.getJSONObject(config, "me");
        JSONObject phone = JSONUtils.getJSONObject(me, "phone");
        // The local JSONObject named phone hides the field, so the field must be reached through
        // this.
        this.phone = JSONUtils.getString(phone, "user");

        JSONObject email = JSONUtils.getJSONObject(me, "email");
        this.email = JSONUtils.getString(email, "user");

        // Extract services
        services = new ArrayList<>();
        // The field list is created just above because addService appends to the field, while this
        // local of the same name holds the JSON.
        JSONObject services = JSONUtils.getJSONObject(config, "services");
        // Services are checked in this fixed order, which becomes their order in the list; names
        // missing from the JSON are skipped.
        addService(services, "google_drive");
        addService(services, "onedrive");
        addService(services, "dropbox");
        addService(services, "box");
        addService(services, "telegram");

        // Extract search
        searchEnabled = JSONUtils.getBoolean(search, "enabled");

        // Extract use credentials
        JSONObject sp = JSONUtils.getJSONObject(sso, "sp");
        if(JSONUtils.getBoolean(sp, "enabled")) {
            useCredentials = JSONUtils.getBoolean(sp, "use_credentials");
        }
    }

    /**
     * Adds a service only when its JSON object exists and FoldrService accepts it; a missing
     * object is logged at debug level and a rejected one as a warning.
     */
    private void addService(JSONObject json, String serviceName) {
        JSONObject service = JSONUtils.getJSONObject(json, serviceName);
        if (service == null) {
            Logger.d("Foldr", "No service for: " + serviceName);
            return;
        }
        FoldrService foldrService = new FoldrService(serviceName, service);
        if (foldrService.isValid()) {
            services.add(foldrService);
        } else {
            Logger.w("Foldr", "Failed to parse service for: " + serviceName);
        }
    }

    public String getServer() {
        return server;
    }

    public boolean isValid() {
        return isValid;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    /**
     * Label of the form "user1 - host" when a server is known, or just "user1" when server is
     * null.
     */
    public String getAPN() {
        if (server == null) {
            return username;
        }

        return username + " - " + server;
    }

    public boolean isCanChangePassword() {
        return canChangePassword;
    }

    public String getPhone() { return phone; }

    public String getEmail() { return email; }

    public ArrayList<FoldrService> getServices() {
        return services;
    }

    public boolean isUseCredentials() {
        return useCredentials;
    }

    @Override
    public String toString() {
        // Services, searchEnabled and useCredentials are not included in this text.
        return "FoldrUserProfile{" +
                "isValid=" + isValid +
                ", server='" + server + '\'' +
                ", username='" + username + '\'' +
                ", displayName='" + displayName + '\'' +
                ", phone=" + phone +
                ", email=" + email +
                ", apiVersion=" + apiVersion +
                ", canChangePassword=" + canChangePassword +
                ", datePasswordExpires=" + datePasswordExpires +
                ", twoFactor=" + twoFactorSecurity +
                ", canCreateGroups=" + canCreateGroups +
                ", canJoinGroups=" + canJoinGroups +
                '}';
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public static final Parcelable.Creator<FoldrUserProfile> CREATOR = new Parcelable.Creator<FoldrUserProfile>() {
        @Override
        public FoldrUserProfile createFromParcel(Parcel in) {
            return new FoldrUserProfile(in);
        }

        @Override
        public FoldrUserProfile[] newArray(int size) {
            return new FoldrUserProfile[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes here is the wire format; any field added must be written and read at
        // the same position in both methods.
        ParcelUtils.writeBoolean(dest, isValid);
        dest.writeString(server);
        dest.writeString(username);
        dest.writeString(displayName);

        dest.writeLong(apiVersion);

        ParcelUtils.writeBoolean(dest, canChangePassword);
        ParcelUtils.writeDate(dest, datePasswordExpires);
        ParcelUtils.writeBoolean(dest, canCreateGroups);
        ParcelUtils.writeBoolean(dest, canJoinGroups);

        twoFactorSecurity.writeToParcel(dest, flags);

        // writeList stores the FoldrService elements, which readList later rebuilds with
        // FoldrService's class loader.
        dest.writeList(services);

        dest.writeString(phone);
        dest.writeString(email);
        ParcelUtils.writeBoolean(dest, searchEnabled);
        ParcelUtils.writeBoolean(dest, useCredentials);
    }

    private void readFromParcel(Parcel in) {
        isValid = ParcelUtils.readBoolean(in);
        server = in.readString();
        username = in.readString();
        displayName = in.readString();

        apiVersion = in.readLong();

        canChangePassword = ParcelUtils.readBoolean(in);
        datePasswordExpires = ParcelUtils.readDate(in);
        canCreateGroups = ParcelUtils.readBoolean(in);
        canJoinGroups = ParcelUtils.readBoolean(in);
        // Foldr2FASetting's Parcel constructor consumes exactly what its writeToParcel put at this
        // point.
        twoFactorSecurity = new Foldr2FASetting(in);

        services = new ArrayList<>();
        // The class loader is needed so the parcel can recreate FoldrService objects rather than
        // fail on an unknown class.
        in.readList(services, FoldrService.class.getClassLoader());

        phone = in.readString();
        email = in.readString();
        searchEnabled = ParcelUtils.readBoolean(in);
        useCredentials = ParcelUtils.readBoolean(in);
    }
}
