/*
 * Models one share read from a JSON object: its id, name, icon, visibility and write flags, and a
 * list of pointer ids that refer to other shares. The pointer ids are parsed at construction,
 * while the FoldrShare objects they name are looked up through SharesManager only when getPointers
 * is first called, and that list is then kept. The share is Parcelable; writeToParcel and
 * readFromParcel share one field order, and the resolved pointer list is not carried, so a rebuilt
 * share looks it up again.
 */
package it.minnow.foldr.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import it.minnow.foldr.managers.SharesManager;
import it.minnow.foldr.utils.JSONUtils;
import it.minnow.foldr.utils.ParcelUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FoldrShare implements Parcelable {
    /**
     * Parcelable factory that rebuilds shares through the private Parcel constructor.
     */
    public static final Parcelable.Creator<FoldrShare> CREATOR = new Parcelable.Creator<FoldrShare>() {
        @Override
        public FoldrShare createFromParcel(Parcel source) {
            return new FoldrShare(source);
        }

        @Override
        public FoldrShare[] newArray(int size) {
            return new FoldrShare[size];
        }
    };
    private long id;
    private String name;
    private boolean isHidden;
    private String icon;
    private boolean isShowHidden;
    private boolean isThumbnailsEnabled;
    private boolean isWritable;
    private boolean isValid;

    /**
     * Ids read from the "pointers" array. The constructor and readFromParcel each replace this
     * with a new list.
     */
    private List<Long> pointerIDs = null;
    /**
     * Cache for getPointers; null means the ids have not been looked up yet.
     */
    private List<FoldrShare> pointers = null;

    /**
     * Set to the time the object is built from JSON, not taken from the JSON.
     */
    private Date modifiedDate;
    private boolean showHiddenItems;
    private boolean isShowForSearch;

    private FoldrShare(Parcel source) {
        readFromParcel(source);
    }

    public FoldrShare(JSONObject json) {
        this.id = JSONUtils.getLong(json, "id");
        this.name = JSONUtils.getString(json, "name");
        this.isHidden = JSONUtils.getBoolean(json, "hidden");
        this.showHiddenItems = JSONUtils.getBoolean(json, "show_hidden");
        this.icon = JSONUtils.getString(json, "icon");
        this.isWritable = JSONUtils.getBoolean(json, "writable");
        this.isShowHidden = JSONUtils.getBoolean(json, "show_hidden");
        this.isThumbnailsEnabled = JSONUtils.getBoolean(json, "enable_thumbnails");

        JSONObject extra = JSONUtils.getJSONObject(json, "extra");
        this.isShowForSearch = JSONUtils.getBoolean(extra, "show_for_search");

        // The list must exist before parsePointers, which adds to it.
        this.pointerIDs = new ArrayList<>();
        parsePointers(json);

        this.modifiedDate = new Date();

        // A share is valid when it has a name and its id is not -1.
        this.isValid = this.name != null && this.id != -1;
    }

    /**
     * Each entry is handled on its own: an entry with id -1 is skipped, and an entry that throws
     * is logged and skipped, so the rest are still read. A missing array leaves the list empty.
     */
    private void parsePointers(JSONObject json) {
        JSONArray pointers = JSONUtils.getJSONArray(json, "pointers");
        if (pointers == null) {
            return;
        }

        for (int i = 0; i < pointers.length(); i++) {
            try {
                JSONObject pointer = pointers.getJSONObject(i);
                if (pointer != null) {
                    long pointerId = JSONUtils.getLong(pointer, "id");
                    if (pointerId != -1) {
                        // only the id is stored here; the share itself is resolved lazily in getPointers()
                        this.pointerIDs.add(pointerId);
                    }
                }
            } catch (Exception ex) {
                Log.w("Foldr", "Failed to parse pointer to share. Error=" + ex.getLocalizedMessage());
            }
        }
    }

    public Date getModified() { return this.modifiedDate; }
    /**
     * The share's root path is the separator followed by its numeric id, for example id 42 gives
     * "/42".
     */
    public String getPath() { return File.separator + getStringId(); }
    public long getId() {
        return this.id;
    }
    public String getStringId() { return "" + this.id; }
    public String getName() {
        return this.name;
    }
    public String getIcon() {
        return this.icon;
    }
    public boolean isThumbnailsEnabled() { return isThumbnailsEnabled; }
    public boolean isWritable() { return isWritable; }
    public boolean isShowForSearch() { return isShowForSearch; }
    public boolean isHidden() { return isHidden; }
    public boolean isShowHiddenItems() { return showHiddenItems; }
    public boolean isValid() { return isValid; }

    /**
     * On the first call each stored id is looked up through SharesManager; ids it returns null for
     * are dropped. The result is cached, so shares added to or removed from SharesManager later
     * are not seen by this object.
     */
    public List<FoldrShare> getPointers() {
        if (this.pointers == null) {
            List<FoldrShare> pointers = new ArrayList<>();
            FoldrShare target;
            for (Long id : this.pointerIDs) {
                target = SharesManager.getShareForID(id);
                if (target != null) {
                    pointers.add(target);
                }
            }

            this.pointers = pointers;
        }
        return this.pointers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "FoldrShare{" + "id=" + id +
                ", name='" + name + '\'' +
                ", hidden=" + isHidden +
                ", icon='" + icon + '\'' +
                ", isShowHidden=" + isShowHidden +
                ", isThumbnailsEnabled=" + isThumbnailsEnabled +
                ", isWritable=" + isWritable +
                ", isValid=" + isValid +
                '}';
    }

    /**
     * The pointer ids are written as a list between the booleans. readFromParcel reads the same
     * sequence and passes the Long class loader so the list entries come back as Long.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.icon);
        ParcelUtils.writeBoolean(dest, this.isShowHidden);
        ParcelUtils.writeBoolean(dest, this.isThumbnailsEnabled);
        ParcelUtils.writeBoolean(dest, this.isWritable);
        ParcelUtils.writeBoolean(dest, this.isShowForSearch);
        ParcelUtils.writeBoolean(dest, this.isValid);
        dest.writeList(this.pointerIDs);
        ParcelUtils.writeBoolean(dest, this.isHidden);
        ParcelUtils.writeBoolean(dest, this.showHiddenItems);
    }

    private void readFromParcel(Parcel in) {
        id = in.readLong();
        name = in.readString();
        icon = in.readString();
        isShowHidden = ParcelUtils.readBoolean(in);
        isThumbnailsEnabled = ParcelUtils.readBoolean(in);
        isWritable = ParcelUtils.readBoolean(in);
        isShowForSearch = ParcelUtils.readBoolean(in);
        isValid = ParcelUtils.readBoolean(in);
        pointerIDs = new ArrayList<>();
        in.readList(pointerIDs, Long.class.getClassLoader());
        isHidden = ParcelUtils.readBoolean(in);
        showHiddenItems = ParcelUtils.readBoolean(in);
    }
}
