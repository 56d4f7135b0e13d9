/*
 * Holds one account's sign-in details, server, tokens and deleted/default flags, and can be copied
 * or passed through a Parcel. Two logins are equal when their deleted flag, server and username
 * match, so differences in password, tokens or display name are ignored. hashCode combines the
 * same three values, and the parcel write and read methods keep one field order.
 */
package it.minnow.foldr.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import it.minnow.foldr.utils.ParcelUtils;

public class FoldrLogin implements Parcelable {

    public static final Parcelable.Creator<FoldrLogin> CREATOR = new Parcelable.Creator<FoldrLogin>() {
        public FoldrLogin createFromParcel(Parcel in) {
            return new FoldrLogin(in);
        }

        public FoldrLogin[] newArray(int size) {
            return new FoldrLogin[size];
            }

    };

    private String displayName;
    private String username;
    private String password;
    private String server;

    private String authToken;
    private String refreshToken;
    private String trustDeviceToken;
    private boolean allowInsecureCertificate;
    private boolean isDeleted;
    private boolean isDefault;

    /**
     * Starts empty, with every text field null and every flag false, so getSummary returns an
     * empty string until fields are set.
     */
    public FoldrLogin() {
        this.username               = null;
        this.password               = null;
        this.server                 = null;

        this.displayName            = null;
        this.authToken              = null;
        this.refreshToken           = null;
        this.trustDeviceToken       = null;
        this.allowInsecureCertificate = false;
        this.isDeleted              = false;
        this.isDefault              = false;
    }

    private FoldrLogin(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Copies through the getters, so a null display name arrives as an empty string; the other
     * fields are copied as they are.
     */
    public FoldrLogin(FoldrLogin other) {
        this.username                   = other.getUsername();
        this.password                   = other.getPassword();
        this.server                     = other.getServer();

        this.displayName                = other.getDisplayName();
        this.authToken                  = other.getAuthToken();
        this.refreshToken               = other.getRefreshToken();
        this.trustDeviceToken           = other.getTrustDeviceToken();
        this.allowInsecureCertificate   = other.isAllowInsecureCertificate();
        this.isDeleted                  = other.isDeleted();
        this.isDefault                  = other.isDefault();
    }

    /**
     * Calling this() first leaves the tokens null and the certificate flag false.
     */
    public FoldrLogin(String username, String password, String server, String displayName) {
        this();

        this.username                   = username;
        this.password                   = password;
        this.server                     = server;

        this.displayName                = displayName;
        this.isDeleted                  = false;
        this.isDefault                  = false;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getSummary() {
        StringBuilder summary = new StringBuilder();
        if (displayName != null) {
            summary.append(getDisplayName());
        } else if (username != null) {
            summary.append(getUsername());
        }

        if (server != null) {
            summary.append("@").append(getServer());
        }

        return summary.toString();
    }

    /**
     * Never returns null: a missing display name reads as an empty string.
     */
    public String getDisplayName() {
        if (displayName == null) {
            return "";
        }

        return displayName;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getServer() {
        return server;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public boolean isAllowInsecureCertificate() {
        return allowInsecureCertificate;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setAllowInsecureCertificate(boolean allowInsecureCertificate) {
        this.allowInsecureCertificate = allowInsecureCertificate;
    }

    public String getTrustDeviceToken() {
        return trustDeviceToken;
    }

    public void setTrustDeviceToken(String trustDeviceToken) {
        this.trustDeviceToken = trustDeviceToken;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setServer(String server) {
        this.server = server;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FoldrLogin{");
        sb.append("displayName='").append(displayName).append('\'');
        sb.append(", username='").append(username).append('\'');
        // The password itself is never printed. An empty or null one shows as null, and any other
        // shows as <hidden>.
        String password = TextUtils.isEmpty(this.password) ? "null'" : "<hidden>'";
        sb.append(", password='").append(password);
        sb.append(", server='").append(server).append('\'');
        sb.append(", authToken='").append(authToken).append('\'');
        sb.append(", refreshToken='").append(refreshToken).append('\'');
        sb.append(", trustDeviceToken='").append(trustDeviceToken).append('\'');
        sb.append(", allowInsecureCertificate=").append(allowInsecureCertificate);
        sb.append(", isDeleted=").append(isDeleted);
        sb.append(", isDefault=").append(isDefault);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == this) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof FoldrLogin)) {
            return false;
        }

        FoldrLogin other = (FoldrLogin)obj;

        // The non-short-circuit & evaluates all three checks, and TextUtils.equals treats two
        // nulls as equal.
        return isDeleted == other.isDeleted & TextUtils.equals(server, other.server) & TextUtils.equals(username, other.username);
    }

    @Override
    public int hashCode() {
        // Multiplies a constant chosen by the deleted flag by the server and username hashes,
        // using 1 for a null value. Equal logins share these values and so get the same hash.
        return 31 * (isDeleted ? 1001 : 2001) * (server != null ? server.hashCode() : 1) * (username != null ? username.hashCode() : 1);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // The field order must stay the same as in readFromParcel, because a Parcel is read back
        // by position.
        out.writeString(displayName);
        out.writeString(username);
        out.writeString(password);
        out.writeString(server);
        out.writeString(authToken);
        out.writeString(refreshToken);
        out.writeString(trustDeviceToken);
        ParcelUtils.writeBoolean(out, allowInsecureCertificate);
        ParcelUtils.writeBoolean(out, isDeleted);
        ParcelUtils.writeBoolean(out, isDefault);
    }

    /**
     * Restores fields in the order writeToParcel wrote them; only the private Parcel constructor
     * calls it.
     */
    private void readFromParcel(Parcel in) {
        displayName = in.readString();
        username = in.readString();
        password = in.readString();
        server = in.readString();
        authToken = in.readString();
        refreshToken = in.readString();
        trustDeviceToken = in.readString();
        allowInsecureCertificate = ParcelUtils.readBoolean(in);
        isDeleted = ParcelUtils.readBoolean(in);
        isDefault = ParcelUtils.readBoolean(in);
    }
}
