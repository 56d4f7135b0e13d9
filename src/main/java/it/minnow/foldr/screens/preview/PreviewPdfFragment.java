/*
 * Displays a local PDF in a PDFView and shows the current page in the screen title. The overridden
 * extractArguments turns the local file into a FileProvider content URI and keeps its name.
 * loadPdfDocument hands that URI to the PDF library with this fragment as the load, page-change
 * and error listener. Both load and error hide the progress bar. An error shows a dialog and pops
 * the fragment. A long press offers opening in an external viewer through the base class's
 * onMenuOptionOpen.
 */
package it.minnow.foldr.screens.preview;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import it.minnow.foldr.R;
import it.minnow.foldr.interfaces.FoldrMenuDialogListener;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.managers.LocaliseManager;
import it.minnow.foldr.models.FoldrMenuItem;
import it.minnow.foldr.screens.main.FoldrTabActivity;
import it.minnow.foldr.screens.menus.FoldrContextMenuDialog;
import it.minnow.foldr.utils.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class PreviewPdfFragment extends PreviewFragment
	implements OnLoadCompleteListener,
	OnPageChangeListener,
	OnErrorListener
{

	private Uri pdfUri;
	private String pdfName;
	private PDFView pdfView;
	private ProgressBar progressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FoldrTabActivity tabActivity = null;
		Activity activity = getActivity();
		if (activity instanceof FoldrTabActivity) {
			tabActivity = (FoldrTabActivity) activity;
		}
		// Runs before loadPdfDocument because that reads pdfUri, which is set only when a "path"
		// argument produced a local file.
		extractArguments(tabActivity, getArguments());
		View view = inflater.inflate(R.layout.preview_pdf, container, false);
		pdfView = (PDFView) view.findViewById(R.id.preview_pdf_view);
		progressBar = (ProgressBar) view.findViewById(R.id.preview_pdf_progress);
		pdfView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showContextMenu();
				return true;
			}
		});
		loadPdfDocument();
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// No title is set here; updateTitle sets it once the document loads.
		updateActionBarShowHomeAsUp(true);
		setMainMenuItemIsVisible(false);
	}

	private void loadPdfDocument() {
		Logger.d("Foldr", "Loading: "+pdfUri.toString());
		// Vertical scrolling, starting at the first page (index 0), with a scroll handle and
		// annotations rendered.
		pdfView.fromUri(pdfUri)
			.enableSwipe(true) // allows to block changing pages using swipe
			.swipeHorizontal(false)
			.enableDoubletap(true)
			.defaultPage(0)
			.scrollHandle(new DefaultScrollHandle(getActivity()))
			.onLoad(this)
			.onPageChange(this)
			.onError(this)
			.enableAnnotationRendering(true) // render annotations (such as comments, colors or forms)
			.load();
	}

	@Override
	public void loadComplete(int nbPages) {
		progressBar.setVisibility(View.GONE);
		// The first title shows page index 0, which updateTitle displays as page 1.
		updateTitle(0, nbPages);
	}

	@Override
	public void onError(Throwable t) {
		progressBar.setVisibility(View.GONE);
		DialogUtils.showError(getActivity(), R.string.FOLDR_APP_NAME, R.string.ERROR_GENERIC)
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					popFragment();
				}
			});
	}

	@Override
	public void onPageChanged(int page, int pageCount) {
		Logger.d("Foldr", "PDF changing page to "+page+"/"+pageCount);
		updateTitle(page, pageCount);
	}

	private void updateTitle(int page, int pageCount) {
		HashMap<String, String> args = new HashMap<>();
		args.put("name", pdfName);
		// The library's page index is zero-based; for index 4 of 12 pages the title receives page
		// "5" and total "12".
		args.put("page", String.valueOf(page+1));
		args.put("total", String.valueOf(pageCount));
		// The NAME_PAGE_TOTAL template is filled from the "name", "page" and "total" keys.
		String title = LocaliseManager.LocaliseUsingDictionary(getActivity(), R.string.NAME_PAGE_TOTAL, args);
		setTitle(title);
	}

	private void showContextMenu() {
		ArrayList<FoldrMenuItem> items = new ArrayList<>();
		items.add(new FoldrMenuItem(R.string.fa_share_alt, R.string.OPEN_WITH_VIEWER));
		FoldrContextMenuDialog menuDialog = new FoldrContextMenuDialog();
		menuDialog.setItems(items, new FoldrMenuDialogListener() {
			@Override
			public void onFoldrMenuItemSelected(FoldrMenuItem item) {
				switch (item.getTextId()) {
				case R.string.OPEN_WITH_VIEWER:
					onMenuOptionOpen();
					break;
				}
			}
			@Override
			public void onFoldrMenuDismiss() {}
		});
		// Shown under the tag "ImageMenu" in the fragment manager.
		menuDialog.show(getFragmentManager(), "ImageMenu");
	}

	@Override
	void extractArguments(FoldrTabActivity tabActivity, Bundle arguments) {
		// The base runs first so previewFile is populated, the Download flag is decided and the
		// menu is refreshed.
		super.extractArguments(tabActivity, arguments);
		if (previewFile!=null) {
			// Uses the same provider authority as the base class's Open action; pdfName feeds the
			// title.
			pdfUri = FileProvider.getUriForFile(getActivity(), "it.minnow.foldr.fileprovider", previewFile);
			pdfName = previewFile.getName();
		}
	}

}
