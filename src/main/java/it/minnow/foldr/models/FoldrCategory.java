/*
 * Represents a category record parsed from a server JSON object, with id, name, creation and
 * update dates, and a tenant id. Parsing marks the object valid only if an id was found and a name
 * is present, and isValid reports this. The class implements Parcelable, writing and reading its
 * six fields in one fixed order so it can be passed between Android components.
 */
package it.minnow.foldr.models;

import android.os.Parcel;
import android.os.Parcelable;

import it.minnow.foldr.utils.JSONUtils;
import it.minnow.foldr.utils.ParcelUtils;

import java.util.Date;

import org.json.JSONObject;

public class FoldrCategory implements Parcelable {
	
	////////////////////////////////////////////////////////////////////////////////
	//
	// PROPERTIES
	//
	////////////////////////////////////////////////////////////////////////////////

	private long id;
	private String name;
	private Date dateCreated;
	private Date dateUpdated;
	private long tenantId;
	/**
	 * False when the id lookup returned -1 or the name was missing. It is parcelled too, so the
	 * flag survives a round trip.
	 */
	private boolean isValid;
	
	////////////////////////////////////////////////////////////////////////////////
	//
	// CONSTRUCTOR
	//
	////////////////////////////////////////////////////////////////////////////////
	
	private FoldrCategory(Parcel parcel) {
		readFromParcel(parcel);
	}

	public FoldrCategory(JSONObject jsonObject) {
		id = JSONUtils.getLong(jsonObject, "id");
		// A result of -1 from JSONUtils.getLong is taken as no usable id. Construction stops
		// early, leaving name, dates and tenantId at their defaults, null and 0.
		if (id == -1) {
			isValid = false;
			return;
		}
		name = JSONUtils.getString(jsonObject, "name");
		dateCreated = JSONUtils.getDate(jsonObject, "created_at");
		dateUpdated = JSONUtils.getDate(jsonObject, "updated_at");
		tenantId = JSONUtils.getLong(jsonObject, "tenant_id");
		// Dates and tenantId are not checked, so a valid category can still have null dates.
		isValid = (name != null);
	}

	////////////////////////////////////////////////////////////////////////////////
	//
	// GETTERS
	//
	////////////////////////////////////////////////////////////////////////////////

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public Date getDateUpdated() {
		return dateUpdated;
	}

	public long getTenantId() {
		return tenantId;
	}

	public boolean isValid() {
		return isValid;
	}

	////////////////////////////////////////////////////////////////////////////////
	//
	// OVERRIDDEN
	//
	////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public String toString() {
		return "FoldrCategory{" +
				"id=" + id +
				", name='" + name + '\'' +
				", dateCreated=" + dateCreated +
				", dateUpdated=" + dateUpdated +
				", tenantId=" + tenantId +
				", isValid=" + isValid +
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
        // The order here must match readFromParcel exactly: id, name, created date, updated date,
        // tenant id, validity.
        dest.writeLong(id);
        dest.writeString(name);
        ParcelUtils.writeDate(dest, dateCreated);
        ParcelUtils.writeDate(dest, dateUpdated);
        dest.writeLong(tenantId);
        ParcelUtils.writeBoolean(dest, isValid);
    }
    
    private void readFromParcel(Parcel parcel) {
		id = parcel.readLong();
		name = parcel.readString();
		dateCreated = ParcelUtils.readDate(parcel);
		dateUpdated = ParcelUtils.readDate(parcel);
		tenantId = parcel.readLong();
		isValid = ParcelUtils.readBoolean(parcel);
    }

    /**
     * Outside this class, CREATOR is the route to the private Parcel constructor.
     */
    public static final Parcelable.Creator<FoldrCategory> CREATOR = new Parcelable.Creator<FoldrCategory>() {
        @Override
        public FoldrCategory createFromParcel(Parcel parcel) {
            return new FoldrCategory(parcel);
        }

        @Override
        public FoldrCategory[] newArray(int size) {
            return new FoldrCategory[size];
        }
    };
	
}
