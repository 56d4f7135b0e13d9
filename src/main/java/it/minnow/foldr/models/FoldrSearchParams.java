/*
 * Holds the user's search settings (term, exact match, which text to search, a date and how that
 * date limits results) and turns them into one query string through getQuery. The term part is
 * built first from searchFor, exactMatch and searchTextBy; a modified-date clause is then joined
 * with " AND " when the date option asks for one. The parameters travel between Android components
 * as a Parcelable: writeToParcel and readFromParcel must keep the same field order. A missing date
 * means today in both getSearchDate and the query.
 */
package it.minnow.foldr.models;

import android.os.Parcel;
import android.os.Parcelable;

import it.minnow.foldr.utils.ParcelUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FoldrSearchParams implements Parcelable {
    /**
     * Parcelable factory; createFromParcel rebuilds the object through the private Parcel
     * constructor, which reads fields in the order writeToParcel wrote them.
     */
    public static final Parcelable.Creator<FoldrSearchParams> CREATOR = new Parcelable.Creator<FoldrSearchParams>() {
        @Override
        public FoldrSearchParams createFromParcel(Parcel source) {
            return new FoldrSearchParams(source);
        }

        @Override
        public FoldrSearchParams[] newArray(int size) {
            return new FoldrSearchParams[size];
        }
    };

    /**
     * When true, getQuery wraps the term in double quotes.
     */
    private boolean exactMatch;
    private String searchFor;
    private FoldrSearchTextByOption searchTextBy;
    /**
     * May stay null; readers then use the current day instead of a stored date.
     */
    private Date searchDate;

    /**
     * Chooses the date clause in getQuery; ANY adds none.
     */
    private FoldrSearchDateOption dateOption;

    /**
     * Defaults give an unrestricted search: no term, both name and contents, any date.
     */
    public FoldrSearchParams() {
        this.searchFor = null;
        this.exactMatch = false;
        this.searchTextBy = FoldrSearchTextByOption.BOTH;
        this.searchDate = null;
        this.dateOption = FoldrSearchDateOption.ANY;
    }

    public void setSearchFor(String searchFor) {
        this.searchFor = searchFor;
    }

    public boolean isExactMatch() {
        return exactMatch;
    }

    public void setExactMatch(boolean exactMatch) {
        this.exactMatch = exactMatch;
    }

    public FoldrSearchTextByOption getSearchTextBy() {
        return searchTextBy;
    }

    public void setSearchTextBy(FoldrSearchTextByOption searchTextBy) {
        this.searchTextBy = searchTextBy;
    }

    /**
     * An unset date is reported as the current time, but the field itself stays null, so a later
     * query still uses the current day at that moment.
     */
    public Date getSearchDate() {
        if (searchDate == null) {
            return Calendar.getInstance().getTime();
        }
        return searchDate;
    }

    public void setSearchDate(Date searchDate) {
        this.searchDate = searchDate;
    }

    public FoldrSearchDateOption getDateOption() {
        return dateOption;
    }

    public void setDateOption(FoldrSearchDateOption dateOption) {
        this.dateOption = dateOption;
    }

    public String getQuery() {
        StringBuilder builder = new StringBuilder();
        // Exact match wraps the term in double quotes. For example, "report" searched by FILENAME
        // gives name:"report". An unset term gives no text.
        String query = this.searchFor == null ? "" : this.exactMatch ? String.format("\"%s\"", this.searchFor) : this.searchFor;

        // The prefix depends on searchTextBy; BOTH adds no prefix. With FILENAME or CONTENTS and
        // no term, the prefix alone is written, so the builder is not empty.
        switch (searchTextBy) {
            case FILENAME:
                builder.append("name:");
                builder.append(query);
                break;
            case CONTENTS:
                builder.append("contents:");
                builder.append(query);
                break;
            case BOTH:
            default:
                builder.append(query);
                break;
        }

        // Each date clause is joined with " AND " only when term text was written. For example, an
        // exact "report" with FILENAME and UP_TO gives name:"report" AND modified:[* TO
        // yyyy-MM-dd]; with BOTH and no term, SINCE gives just modified:[yyyy-MM-dd TO NOW].
        switch (dateOption) {
            case ON:
                if (builder.length() > 0) {
                    builder.append(" AND ");
                }
                builder.append("modified:");
                builder.append(getSearchDateFormattedForQuery());
                break;
            case SINCE:
                if (builder.length() > 0) {
                    builder.append(" AND ");
                }
                builder.append("modified:[");
                builder.append(getSearchDateFormattedForQuery());
                builder.append(" TO NOW]");
                break;
            case UP_TO:
                if (builder.length() > 0) {
                    builder.append(" AND ");
                }
                builder.append("modified:[* TO ");
                builder.append(getSearchDateFormattedForQuery());
                builder.append("]");
                break;
            default:
                // no date restriction
                break;
        }

        return builder.toString();
    }

    /**
     * Formats the stored date, or today when none is set, as yyyy-MM-dd. Locale.US keeps the
     * digits ASCII whatever the device locale is.
     */
    private String getSearchDateFormattedForQuery() {
        Calendar cal = Calendar.getInstance();
        if (this.searchDate != null) {
            cal.setTime(this.searchDate);
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
    }

    @Override
    public String toString() {
        return "FoldrSearchParams{" +
                "searchFor='" + searchFor + '\'' +
                ", exactMatch=" + exactMatch +
                ", searchTextBy=" + searchTextBy +
                ", searchDate=" + searchDate +
                ", dateOption=" + dateOption +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Enums are written by name and read back with valueOf. The order here must match
     * readFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.searchFor);
        dest.writeString(this.searchTextBy.name());
        dest.writeString(this.dateOption.name());
        ParcelUtils.writeBoolean(dest, this.exactMatch);
        ParcelUtils.writeDate(dest, this.searchDate);
    }

    private FoldrSearchParams(Parcel source) {
        readFromParcel(source);
    }

    /**
     * An enum name that does not match, or is null, makes valueOf throw; the catch then falls back
     * to the constructor defaults, BOTH and ANY.
     */
    private void readFromParcel(Parcel in) {
        searchFor = in.readString();
        try {
            searchTextBy = FoldrSearchTextByOption.valueOf(in.readString());
        } catch (Exception ex) {
            searchTextBy = FoldrSearchTextByOption.BOTH;
        }
        try {
            dateOption = FoldrSearchDateOption.valueOf(in.readString());
        } catch (Exception ex) {
            dateOption = FoldrSearchDateOption.ANY;
        }
        exactMatch = ParcelUtils.readBoolean(in);
        searchDate = ParcelUtils.readDate(in);
    }
}
