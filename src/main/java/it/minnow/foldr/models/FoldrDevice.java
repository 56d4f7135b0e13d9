/*
 * Represents a device record from a server JSON object: identifier, name, platform, kind, client
 * version, IP address, creation date and last-seen date. An entry counts as valid only when name,
 * platform and last-seen date are all present. getIconId maps the platform, and for iOS also the
 * kind, to an icon string resource, falling back to a globe icon. It round-trips through a Parcel,
 * writing and reading nine fields in one fixed order.
 */
package it.minnow.foldr.models;

import android.os.Parcel;
import android.os.Parcelable;

import it.minnow.foldr.R;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.utils.JSONUtils;
import it.minnow.foldr.utils.ParcelUtils;

import java.util.Date;

import org.json.JSONObject;

public class FoldrDevice implements Parcelable {
	
	////////////////////////////////////////////////////////////////////////////////
	//
	// PROPERTIES
	//
	////////////////////////////////////////////////////////////////////////////////

	private String id;
	private String name;
	private String platform;
	private String kind;
	private String clientVersion;
	private String ipAddress;
	private Date dateCreated;
	private Date dateLastSeen;
	private boolean isValid;
	
	////////////////////////////////////////////////////////////////////////////////
	//
	// CONSTRUCTOR
	//
	////////////////////////////////////////////////////////////////////////////////
	
    private FoldrDevice(Parcel parcel) {
    	readFromParcel(parcel);
    }

	public FoldrDevice(JSONObject jsonObject) {
		id = JSONUtils.getString(jsonObject, "id");
		name = JSONUtils.getString(jsonObject, "name");
		platform = JSONUtils.getString(jsonObject, "platform");
		kind = JSONUtils.getString(jsonObject, "kind");
		clientVersion = JSONUtils.getString(jsonObject, "client_version");
		ipAddress = JSONUtils.getString(jsonObject, "ip_address");
		dateCreated = JSONUtils.getDate(jsonObject, "date_created");
		// The last-seen date is read from the "date_updated" key.
		dateLastSeen = JSONUtils.getDate(jsonObject, "date_updated");
		// id, kind, client version, IP address and creation date may be missing without making the
		// device invalid.
		isValid = (name != null) && (platform != null) && (dateLastSeen != null);
	}

	////////////////////////////////////////////////////////////////////////////////
	//
	// PUBLIC METHODS
	//
	////////////////////////////////////////////////////////////////////////////////

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public Date getDateLastSeen() {
		return dateLastSeen;
	}

	public boolean isValid() {
		return isValid;
	}

	public int getIconId() {
		// A device with no platform gets the generic globe icon.
		if (platform == null)
			return R.string.fa_globe;
		// Matching is case-insensitive, so "Android" and "ANDROID" both give fa_android.
		switch (platform.toLowerCase()) {
			case "android":
				return R.string.fa_android;
			case "windows":
				return R.string.fa_windows;
			case "winserver":
				return R.string.fa_server;
			case "macos":
				return R.string.fa_apple;
			case "ios":
				// For iOS, the kind separates iPhone from iPad. "iPhone" in any case gives
				// fa_iphone, any other non-null kind gives fa_ipad, and a null kind gives the
				// Apple icon.
				if (kind == null)
					return R.string.fa_apple; // default to this safe value
				return (kind.toLowerCase().equals("iphone")) ? R.string.fa_iphone : R.string.fa_ipad;
			default:
				// Unrecognised platforms are logged at debug level and shown with the globe icon.
				Logger.d("ZZZ", "Unknown platform: " + platform);
				return R.string.fa_globe;
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//
	// OVERRIDDEN
	//
	////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public String toString() {
		// Only name, platform, IP address and last-seen date are included. id, kind, client
		// version, creation date and validity are left out.
		return "FoldrDevice{" +
				"name='" + name + '\'' +
				", platform='" + platform + '\'' +
				", ipAddress='" + ipAddress + '\'' +
				", dateLastSeen='" + dateLastSeen + '\'' +
				'}';
	}


    /////////////////////////////////////////////////////////////////////////////////
	// 
	// ANDROID: Parcelable
	//
	/////////////////////////////////////////////////////////////////////////////////

	@Override
	public int describeContents() {
	    return 0;
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	// Nine values are written in a fixed order, and readFromParcel reads them back the same
    	// way, so adding a field means changing both methods together.
    	dest.writeString(id);
    	dest.writeString(name);
    	dest.writeString(platform);
    	dest.writeString(kind);
    	dest.writeString(clientVersion);
    	dest.writeString(ipAddress);
    	ParcelUtils.writeDate(dest, dateCreated);
    	ParcelUtils.writeDate(dest, dateLastSeen);
    	ParcelUtils.writeBoolean(dest, isValid);
    }
    
    private void readFromParcel(Parcel parcel) {
    	id = parcel.readString();
    	name = parcel.readString();
    	platform = parcel.readString();
    	kind = parcel.readString();
    	clientVersion = parcel.readString();
    	ipAddress = parcel.readString();
    	dateCreated = ParcelUtils.readDate(parcel);
    	dateLastSeen = ParcelUtils.readDate(parcel);
		isValid = ParcelUtils.readBoolean(parcel);
    }

    /**
     * Rebuilds devices through the private Parcel constructor, which reads fields in
     * writeToParcel's order.
     */
    public static final Parcelable.Creator<FoldrDevice> CREATOR = new Parcelable.Creator<FoldrDevice>() {
        @Override
        public FoldrDevice createFromParcel(Parcel parcel) {
            return new FoldrDevice(parcel);
        }

        @Override
        public FoldrDevice[] newArray(int size) {
            return new FoldrDevice[size];
        }
    };

}
