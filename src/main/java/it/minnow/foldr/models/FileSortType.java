/*
 * Defines three file list orderings, each with an icon resource and a tag string that is what gets
 * saved in Configuration. The device's own files and the other listings keep separate settings,
 * chosen by the isMyDevice flag. sortFiles and sortFileItems read the configured type once and
 * sort a list in place. The order is by date alone, by name ignoring case, or folders first with
 * names ordered inside each group. FoldrFile and ListFileItem are handled the same way.
 */
package it.minnow.foldr.models;

import android.content.Context;

import it.minnow.foldr.R;
import it.minnow.foldr.configuration.Configuration;
import it.minnow.foldr.log.Logger;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public enum FileSortType {

	SORT_BY_NAME (R.string.fa_sort_alpha_ascending, "By Name"),
	SORT_BY_FOLDER_AND_FILES (R.string.fa_folder_o, "By Files And Folders"),
	SORT_BY_DATE (R.string.fa_calendar, "By Date");



	////////////////////////////////////////////////////////////////////////////////
	//
	// PROPERTIES
	//
	////////////////////////////////////////////////////////////////////////////////

	private final int iconId;
	/**
	 * Saved form of the constant. getConfiguredSortType matches stored text against it exactly, so
	 * changing a tag makes previously saved values fall back to the default.
	 */
	private final String tag;

	////////////////////////////////////////////////////////////////////////////////
	//
	// CONSTRUCTOR
	//
	////////////////////////////////////////////////////////////////////////////////

    private FileSortType(int iconId, String tag) {
    	this.iconId = iconId;
    	this.tag = tag;
    }

	////////////////////////////////////////////////////////////////////////////////
	//
	// GETTERS/SETTERS
	//
	////////////////////////////////////////////////////////////////////////////////

    public int getIconId() {
    	return iconId;
    }

    public String getTag() {
    	return tag;
    }

	////////////////////////////////////////////////////////////////////////////////
	//
	// STATICS
	//
	////////////////////////////////////////////////////////////////////////////////

	// MyDevice
	public static void setConfiguredSortType(Context context, boolean isMyDevice, FileSortType sortType) {
		// sortType must be non-null, since its tag is read before storing.
		if (isMyDevice) {
			Configuration.setMyDeviceSortBy(context, sortType.getTag());
		} else {
			Configuration.setSortBy(context, sortType.getTag());
		}
	}

	public static FileSortType getConfiguredSortType(Context context, boolean isMyDevice) {
		String tag = isMyDevice ? Configuration.getMyDeviceSortBy(context) : Configuration.getSortBy(context);
		// A null or unknown stored tag matches nothing, because equals is called on each
		// constant's tag rather than on the stored value.
		for (FileSortType sortType : values()) {
			if (sortType.getTag().equals(tag)) {
				return sortType;
			}
		}
		Logger.w("Foldr", "Could not find sort type for configured value of: '" + tag + "'");
		// The defaults differ by listing: name order for the device's own files, folders first
		// otherwise.
		return isMyDevice ? SORT_BY_NAME : SORT_BY_FOLDER_AND_FILES;
	}

	public static void sortFiles(Context context, boolean isMyDevice, List<FoldrFile> files) {
		final FileSortType sortType = getConfiguredSortType(context, isMyDevice);
		// Collections.sort is stable, so entries that compare equal keep their previous relative
		// order.
		Collections.sort(files, new Comparator<FoldrFile>() {
			@Override
			public int compare(FoldrFile f, FoldrFile anotherF) {
				if (sortType == SORT_BY_DATE) {
					// Ascending, oldest first. Both entries need a non-null modified date.
					return f.getModified().compareTo(anotherF.getModified());
				} else if (sortType == SORT_BY_NAME) {
					return f.getName().compareToIgnoreCase(anotherF.getName());
				} else {
					// Folders before files
					if (f.isDirectory()) {
						// Both entries are folders, so the tie-breaker decides. The same happens
						// when both are files.
						if (anotherF.isDirectory()) {
							return compareLikewiseItems(sortType, f, anotherF);
						} else {
							// A folder always sorts before a file, whatever their names or dates.
							return -1;
						}
					} else { // if f is a file
						if (anotherF.isDirectory()) {
							return 1;
						} else {
							return compareLikewiseItems(sortType, f, anotherF);
						}
					}
				}
			}

		});
	}

	/**
	 * Same ordering rules as sortFiles, applied to list rows, which expose their date through
	 * getDate instead of getModified.
	 */
	public static void sortFileItems(Context context, boolean isMyDevice, List<ListFileItem> items) {
		final FileSortType sortType = getConfiguredSortType(context, isMyDevice);
		Collections.sort(items, new Comparator<ListFileItem>() {
			@Override
			public int compare(ListFileItem item, ListFileItem anotherItem) {
				if (sortType == SORT_BY_DATE) {
					return item.getDate().compareTo(anotherItem.getDate());
				} else if (sortType == SORT_BY_NAME) {
					return item.getName().compareToIgnoreCase(anotherItem.getName());
				} else {
					// Folders before files
					if (item.isDirectory()) {
						if (anotherItem.isDirectory()) {
							return compareLikewiseItems(sortType, item, anotherItem);
						} else {
							return -1;
						}
					} else { // if item is a file
						if (anotherItem.isDirectory()) {
							return 1;
						} else {
							return compareLikewiseItems(sortType, item, anotherItem);
						}
					}
				}
			}

		});
	}

	/**
	 * Tie-breaker inside one group. It is only reached for SORT_BY_FOLDER_AND_FILES, so in
	 * practice the default branch, case-insensitive name order, is taken.
	 */
	private static int compareLikewiseItems(FileSortType sortType, FoldrFile f, FoldrFile anotherF) {
		switch (sortType) {
			case SORT_BY_DATE: // Date
				return f.getModified().compareTo(anotherF.getModified());
			case SORT_BY_NAME:
			default: // Name
				return f.getName().compareToIgnoreCase(anotherF.getName());
		}
	}

	private static int compareLikewiseItems(FileSortType sortType, ListFileItem item, ListFileItem anotherItem) {
		switch (sortType) {
			case SORT_BY_DATE: // Date
				return item.getDate().compareTo(anotherItem.getDate());
			case SORT_BY_NAME:
			default: // Name
				return item.getName().compareToIgnoreCase(anotherItem.getName());
		}
	}

}
