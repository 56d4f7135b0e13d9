/*
 * Shows a local image in a zoomable PhotoView with the file name overlaid. onCreateView loads the
 * shared preview state, then loadImage hands the file to ViewUtils.setImage and reacts through a
 * FoldrLoadImageHandler. On success the bitmap is kept, the name is shown, and a PhotoViewAttacher
 * is set up: a tap toggles the name and a long press opens a menu to copy to the clipboard or save
 * to the gallery. The name hides itself after a fixed delay through uiHandler. onDestroyView
 * releases the attacher and onDetach recycles the bitmap.
 */
package it.minnow.foldr.screens.preview;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.minnow.foldr.R;
import it.minnow.foldr.interfaces.FoldrLoadImageHandler;
import it.minnow.foldr.interfaces.FoldrMenuDialogListener;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.models.FoldrMenuItem;
import it.minnow.foldr.screens.main.FoldrTabActivity;
import it.minnow.foldr.screens.menus.FoldrContextMenuDialog;
import it.minnow.foldr.utils.DialogUtils;
import it.minnow.foldr.utils.ViewUtils;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PreviewImageFragment extends PreviewFragment {
	/**
	 * Milliseconds passed to postDelayed, so the name hides 3 seconds after it was last shown.
	 */
	private static final int AutoHideImageNamePeriod = 3000;

	private Runnable showImageNameRunnable;
	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the fragment; the
	 * hide runnable runs there.
	 */
	private final Handler uiHandler = new Handler();
	private PhotoView imageView;
	private PhotoViewAttacher imageGestureHandler;
	private TextView nameTextView;
	/**
	 * The overlay's current state, so a fade animation is started only when it actually changes.
	 */
	private boolean showingImageName;
	/**
	 * Kept so onDetach can recycle it.
	 */
	private Bitmap bitmap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.preview_image, container, false);
		Activity activity = getActivity();
		FoldrTabActivity tabActivity = null;
		if (activity instanceof FoldrTabActivity) {
			tabActivity = (FoldrTabActivity) activity;
		}
		// Must precede loadImage, which reads previewFile set here.
		extractArguments(tabActivity, getArguments());
		loadImage(view);
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (bitmap!=null) {
			Logger.d("PreviewImage", "Recycling bitmap");
			// The bitmap is detached from the view before recycle() so the view is not left
			// holding a recycled bitmap.
			if (imageView!=null) {
				imageView.setImageBitmap(null);
			}
			bitmap.recycle();
			bitmap = null;
		}
	}

	@Override
	public void onDestroyView() {
		if (imageGestureHandler!=null) {
			// Null when no image loaded, because the attacher is only created in the success
			// callback.
			imageGestureHandler.cleanup();
		}
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		setTitle(R.string.PREVIEW);
		updateActionBarShowHomeAsUp(true);
		setMainMenuItemIsVisible(false);
	}

	private void loadImage(View view) {
		// Without a local file nothing is loaded and the name view is never looked up.
		if (previewFile==null) {
			return;
		}
		imageView = (PhotoView) ViewUtils.setImage(view, R.id.preview_image_displayed_image, previewFile, new FoldrLoadImageHandler() {
			@Override
			public void onSuccess(Bitmap bitmap, boolean fromCache) {
				PreviewImageFragment.this.bitmap = bitmap;
				imageView.setImageBitmap(bitmap);
				// Showing the name also starts its auto-hide timer.
				showImageName(true);
				setupImageGestures();
			}

			@Override
			public void onError(int messageId, Exception exception) {
				// Dismissing the error dialog pops this fragment, so a failed load leaves the
				// preview screen.
				DialogUtils.showError(getActivity(), R.string.FOLDR_APP_NAME, R.string.ERROR_GENERIC)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						popFragment();
					}
				});
			}
		});
		nameTextView = ViewUtils.setText(view, R.id.preview_image_name, previewFile.getName());
	}

	private void setupImageGestures() {
		imageGestureHandler = new PhotoViewAttacher(imageView);
		// Allows zooming up to 16 times.
		imageGestureHandler.setMaximumScale(16f);
		imageGestureHandler.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
			@Override
			public void onPhotoTap(View view, float x, float y) {
				// Taps on and outside the photo both flip the overlay between shown and hidden.
				showImageName(!showingImageName);
			}
			public void onOutsidePhotoTap() {
				showImageName(!showingImageName);
			}
		});
		imageGestureHandler.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showContextMenu();
				return true;
			}
		});
	}

	private void showContextMenu() {
		ArrayList<FoldrMenuItem> items = new ArrayList<>();
		items.add(new FoldrMenuItem(R.string.fa_clipboard, R.string.COPY_TO_CLIPBOARD));
		items.add(new FoldrMenuItem(R.string.fa_image, R.string.SAVE_TO_GALLERY));
		FoldrContextMenuDialog menuDialog = new FoldrContextMenuDialog();
		menuDialog.setItems(items, new FoldrMenuDialogListener() {
			@Override
			public void onFoldrMenuItemSelected(FoldrMenuItem item) {
				// Choices are matched by their text resource id, so each label id must stay unique
				// in this menu.
				switch (item.getTextId()) {
				case R.string.COPY_TO_CLIPBOARD:
					copyToClipboard();
					break;
				case R.string.SAVE_TO_GALLERY:
					saveImageToGallery(true);
					break;
				}
			}
			@Override
			public void onFoldrMenuDismiss() {}
		});
		menuDialog.show(getFragmentManager(), "ImageMenu");
	}

	private void copyToClipboard() {
		// The drawing cache only gates the action; the clip itself carries the file URI, not this
		// bitmap.
		Bitmap bitmap = imageView.getDrawingCache();
		ClipboardManager clipboardManager = getClipboardManager();
		ContentResolver contentResolver = getContentResolver();
		if (bitmap==null || contentResolver==null || clipboardManager==null) {
			DialogUtils.showError(getActivity(), R.string.WHOOPS, R.string.ERROR_COPY_TO_CLIPBOARD);
			return;
		}
		Uri uri = Uri.fromFile(previewFile);
		if (uri==null) {
			DialogUtils.showError(getActivity(), R.string.WHOOPS, R.string.ERROR_COPY_TO_CLIPBOARD);
			return;
		}
		// Labelled "image"; the content resolver is passed so ClipData can look up the URI's MIME
		// type.
		ClipData clip = ClipData.newUri(getContentResolver(), "image", uri);
		clipboardManager.setPrimaryClip(clip);
	}

	private String saveImageToGallery(boolean showDialogIfFailed) {
		Bitmap bitmap = imageView.getDrawingCache();
		ContentResolver contentResolver = getContentResolver();
		if (bitmap==null || contentResolver==null) {
			if (showDialogIfFailed) {
				DialogUtils.showError(getActivity(), R.string.WHOOPS, R.string.FAILED_TO_SAVE_FILE);
			}
			return null;
		}
		// The rendered bitmap is inserted with the file name as title and an empty description;
		// insertImage returns the new image's URI as a string, or null on failure.
		String imageUri = MediaStore.Images.Media.insertImage(contentResolver, bitmap, previewFile.getName(), "");
		if (imageUri==null && showDialogIfFailed) {
			DialogUtils.showError(getActivity(), R.string.WHOOPS, R.string.FAILED_TO_SAVE_FILE);
		}
		// The result goes back to the caller; the context menu ignores it.
		return imageUri;
	}

	private void showImageName(boolean show) {
		// Any pending hide is cancelled first so each show restarts the timer: shown at 0 s and
		// again at 2 s, the name hides at 5 s, not 3 s.
		uiHandler.removeCallbacks(showImageNameRunnable);
		if (show!=showingImageName) {
			showingImageName = show;
			// 0.75 leaves the name slightly transparent; 0 hides it visually while the view stays
			// in the layout.
			nameTextView.animate().alpha(show ? 0.75f : 0f);
		}
		if (show) {
			showImageNameRunnable = new Runnable() {
				@Override
				public void run() {
					showImageName(false);
				}
			};
			uiHandler.postDelayed(showImageNameRunnable, AutoHideImageNamePeriod);
		}
	}

}
