/*
 * Static helpers for Android screens: they find child views by id and set their text, visibility,
 * checked state or click listener, run short animations, build prompt dialogs, and load bitmaps
 * and QR codes. Slow work is done off the main thread and the result is posted back to the main
 * looper through mitUtils, since views may be changed only there. setImage decodes its bitmap on a
 * delayed looper thread, and setQRCode encodes on a plain thread. Most lookup helpers return the
 * view they found, or null when the id is absent, so callers can chain or test the result. The
 * dialog helpers report the user's choice through the callback interfaces they are given.
 */
package it.minnow.foldr.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.joanzapata.iconify.Iconify;

import it.minnow.foldr.R;
import it.minnow.foldr.base.FoldrBaseActivity;
import it.minnow.foldr.client.FastClient;
import it.minnow.foldr.interfaces.FoldrConfirmLogoutInterface;
import it.minnow.foldr.interfaces.FoldrConfirmPasswordInterface;
import it.minnow.foldr.interfaces.FoldrEnterValueInterface;
import it.minnow.foldr.interfaces.FoldrLoadImageHandler;
import it.minnow.foldr.interfaces.FoldrOperationInterface;
import it.minnow.foldr.log.Logger;
import it.minnow.foldr.screens.main.FoldrTabActivity;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class ViewUtils {

    /**
     * A constant false, so the branch in pixelsDp runs on every call and refreshes metrics each
     * time.
     */
    private static final boolean metricsRetrieved = false;
    /**
     * One shared instance, overwritten by pixelsDp from the calling activity's display before its
     * density is read.
     */
    private static final DisplayMetrics metrics = new DisplayMetrics();
    /**
     * Divisor for the starting inSampleSize in loadScaledBitmap.
     */
    private static final long ImageScaleDivisor = 1000000;

    /**
     * Builds a filter for EditText input that strips whitespace from each inserted span, typed or
     * pasted.
     */
    public static InputFilter removeSpacesInputFilter() {
        return new InputFilter()
        {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend)
            {
                // The returned text replaces the inserted range: inserting "a b" yields "ab", and
                // an all-whitespace insert returns an empty string, so nothing is added.
                StringBuilder sb = new StringBuilder();
                for (int i = start; i < end; i++)
                {
                    char character = source.charAt(i);
                    if (!Character.isWhitespace(character))
                    {
                        sb.append(character);
                    }
                }
                return sb.toString();
            }
        };
    }

    /**
     * Fades the view from transparent to opaque over 300 ms and makes it visible as the animation
     * starts.
     */
    public static void fadeViewIn(final View view) {
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f).setDuration(300);
        fadeIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) { view.setVisibility(View.VISIBLE); }
            @Override
            public void onAnimationEnd(Animator animator) { }
            @Override
            public void onAnimationCancel(Animator animator) {
                // A cancelled fade leaves the view hidden and fully transparent rather than half
                // faded.
                view.setVisibility(View.GONE);
                view.setAlpha(0);
            }
            @Override
            public void onAnimationRepeat(Animator animator) { }
        });
        fadeIn.start();
    }

    /**
     * Returns the ImageView at once, before the bitmap exists, and fills it later. With a handler,
     * the bitmap or error goes to the handler and the view is left unchanged. With no handler, the
     * bitmap is set on the view and errors are only logged.
     */
    public static ImageView setImage(View parentView, int imageViewId, final File fileToLoad, final FoldrLoadImageHandler handler)
    {
        // A missing parent or file is reported as error -1 with an empty IOException. The same is
        // done for a missing view.
        if(parentView == null || fileToLoad == null) {
            if(handler != null) handler.onError(-1, new IOException());
            return null;
        }

        final ImageView imageView = (ImageView)parentView.findViewById(imageViewId);
        if(imageView == null) {
            if(handler != null) handler.onError(-1, new IOException());
            return null;
        }

        // Decode on a background thread, then deliver the result on the main thread
        mitUtils.runAfterDelay(false, 250, new Runnable() {
            @Override
            public void run() {
                // The view's size is read only after the 250 ms delay. A view with no layout yet
                // gives 0, and loadScaledBitmap then leaves the size hints unset.
                final Bitmap scaledBitmap = loadScaledBitmap(fileToLoad.getAbsolutePath(), imageView.getWidth(), imageView.getHeight());
                // The decode ran on a background looper thread, so the view or handler is reached
                // only on the main thread.
                mitUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(scaledBitmap == null) {
                            Logger.e("Foldr", "Failed to load image from: " + fileToLoad.getAbsolutePath());
                            if(handler != null) handler.onError(-1, new IOException());
                            return;
                        }

                        if(handler != null) handler.onSuccess(scaledBitmap, false);
                        else imageView.setImageBitmap(scaledBitmap);
                    }
                });
            }
        });
        return imageView;
    }

    /**
     * Decodes the whole file at full size with no sampling. The result can be null if the file
     * cannot be decoded.
     */
    public static Bitmap loadThumbnail(File fileToLoad) {
        return BitmapFactory.decodeFile(fileToLoad.getAbsolutePath());
    }

    /**
     * Sets the window animation style on the dialog's window attributes. It does nothing when the
     * dialog, its window or the attributes are missing.
     */
    public static void applyEnterExitAnimations(Dialog dialog, int animationId) {
        if(dialog == null) return;
        Window window = dialog.getWindow();
        if(window == null) return;
        WindowManager.LayoutParams wlp = window.getAttributes();
        if(wlp == null) return;
        wlp.windowAnimations = animationId;
    }

    /**
     * Posts the badge update to the main looper, so it may be called from any thread. The tab is
     * chosen by tabType.ordinal(), so the enum order must match the order of the action bar tabs.
     * Empty or null text hides the badge.
     */
    public static void updateTabTitleBadgeCount(final FoldrTabActivity tabActivity, final FoldrBaseActivity.TabType tabType, final String text) {
        Runnable task = new Runnable() {
            @Override
            public void run()
            {
                ActionBar actionBar = tabActivity.getActionBar();
                if(actionBar == null) return;
                ActionBar.Tab tab = getActionBarTabAt(actionBar, tabType.ordinal());
                if(tab == null) return;

                View customView = tab.getCustomView();
                if(customView == null) return;

                TextView tabTitleBadge = setText(customView, R.id.tab_title_badge, text);
                if(tabTitleBadge != null) tabTitleBadge.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            }
        };
        new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * Wraps getTabAt so that any exception, such as an out-of-range index, is logged and turns
     * into null.
     */
    public static ActionBar.Tab getActionBarTabAt(ActionBar actionBar, int index)
    {
        try {
            return (actionBar == null) ? null : actionBar.getTabAt(index);
        }
        catch(Exception ex) {
            Logger.d("Foldr", "Unable to get TAB at index: " + index);
        }
        return null;
    }

    /**
     * Returns the default display's size in pixels. If the activity, window manager or display is
     * missing, it returns an empty Rect with all four edges at 0.
     */
    public static Rect getScreenSize(Activity activity)
    {
        if(activity != null) {
            WindowManager windowManager = activity.getWindowManager();
            if(windowManager != null) {
                Display display = windowManager.getDefaultDisplay();
                if(display != null) {
                    Rect size = new Rect();
                    display.getRectSize(size);
                    return size;
                }
            }
        }
        return new Rect();
    }

    /**
     * slideOut true moves the view back to translation 0. False moves it up by its full height,
     * for example -120 for a view 120 px tall.
     */
    public static void slideUp(View view, boolean slideOut){
        view.clearAnimation();
        view.animate().translationY(slideOut ? 0.0f : -(float) view.getHeight());
    }

    /**
     * Mirrors slideUp: false moves the view down by its full height, and true returns it to 0.
     */
    public static void slideDown(View view, boolean slideOut){
        view.clearAnimation();
        view.animate().translationY(slideOut ? 0.0f : (float) view.getHeight());
    }

    /**
     * Encodes url as a QR code on a new thread and returns the ImageView before the image is set.
     * parentView must be non-null, because the lookup runs before the thread starts.
     */
    public static ImageView setQRCode(final View parentView, int imageViewId, final String url) {
        final ImageView imageView = (ImageView)parentView.findViewById(imageViewId);

        // Generate the code on a background thread; the image is set on the main thread
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (imageView == null) {
                    Logger.e("Foldr", "Failed to find QRCode image.");
                    return;
                }

                // The matrix size comes from the layout params, so the view needs explicit pixel
                // dimensions. Any failure from encode is caught below and only logged, and the
                // view keeps its old image.
                int width = imageView.getLayoutParams().width;
                int height = imageView.getLayoutParams().height;

                QRCodeWriter writer = new QRCodeWriter();
                try {
                    final BitMatrix bitMatrix = writer.encode(url, BarcodeFormat.QR_CODE, width, height);
                    int outputWidth = bitMatrix.getWidth();
                    int outputHeight = bitMatrix.getHeight();
                    final Bitmap bmp = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.RGB_565);
                    // Copies the matrix into the bitmap pixel by pixel: set modules become black
                    // and unset ones white.
                    for (int x = 0; x < outputWidth; x++) {
                        for (int y = 0; y < outputHeight; y++) {
                            bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                        }
                    }
                    Logger.d("Foldr", "Generated QRCode for: " + url);

                    mitUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            imageView.setImageBitmap(bmp);
                        }
                    });
                }
                catch (Exception ex) {
                    Logger.e("Foldr", "Failed to create QRCode: ", ex);
                }
            }
        };
        new Thread(task).start();
        return imageView;
    }

    /**
     * Returns the view found, or null when the id is absent, in which case no listener is set.
     * parentView must be non-null.
     */
    public static View setOnClickListener(final View parentView, int viewId, View.OnClickListener listener) {
        final View view = parentView.findViewById(viewId);
        if (view == null) return view;
        view.setOnClickListener(listener);
        return view;
    }

    /**
     * Unlike most helpers here, this one also accepts a null parent and returns null for it.
     * Hidden views use GONE, so they take up no layout space.
     */
    public static View setVisibility(final View parentView, int viewId, boolean visible) {
        if (parentView == null) return null;
        View view = parentView.findViewById(viewId);
        if (view == null) return view;
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        return view;
    }

    /**
     * Lets Iconify turn icon markup in the view's current text into icons. It returns null when
     * the id is absent.
     */
    public static TextView iconifyResource(final View parentView, int viewId) {
        TextView textView = (TextView)parentView.findViewById(viewId);
        if (textView == null) return textView;
        Iconify.addIcons(textView);
        return textView;
    }

    /**
     * The text is set first so that Iconify processes the new text.
     */
    public static TextView iconifyResource(final View parentView, int viewId, String text) {
        TextView textView = (TextView)parentView.findViewById(viewId);
        if (textView == null) return textView;
        textView.setText(text);
        Iconify.addIcons(textView);
        return textView;
    }

    public static TextView setText(final View parentView, int viewId, String text) {
        TextView textView = (TextView) parentView.findViewById(viewId);
        if (textView == null) return textView;
        textView.setText(text);
        return textView;
    }

    /**
     * Shows stringIfEmpty when StringUtils.isTextEmptyOrWhitespace reports the text as empty.
     */
    public static TextView setText(final View parentView, int viewId, String text, String stringIfEmpty) {
        TextView textView = (TextView) parentView.findViewById(viewId);
        if (textView == null) return textView;
        textView.setText(StringUtils.isTextEmptyOrWhitespace(text) ? stringIfEmpty : text);
        return textView;
    }

    public static TextView setText(final View parentView, int viewId, String text, int textColor) {
        TextView textView = (TextView)parentView.findViewById(viewId);
        if(textView == null) return textView;
        textView.setText(text);
        textView.setTextColor(textColor);
        return textView;
    }

    /**
     * Inflates the tab_title layout with no parent and shows the drawable in place of the icon.
     * The badge starts hidden until updateTabTitleBadgeCount gives it text. The layout must
     * contain tab_title_image, because that view is used without a null check.
     */
    public static View tabTitleView(final LayoutInflater inflater, final String tabTitle, final Drawable drawable)
    {
        final View view = inflater.inflate(R.layout.tab_title, null);
        setText(view, R.id.tab_title_name, tabTitle);
        setVisibility(view, R.id.tab_title_badge, false);
        setVisibility(view, R.id.tab_title_icon, false);
        ImageView tabTitleImage = (ImageView)view.findViewById(R.id.tab_title_image);
        tabTitleImage.setVisibility(View.VISIBLE);
        tabTitleImage.setImageDrawable(drawable);
        return view;
    }

    /**
     * Converts dp to pixels using the context's density and truncates. For example, 16 dp at
     * density 2.0 gives 32 px.
     */
    public static int sizeDp(Context context, float dips) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, context.getResources().getDisplayMetrics());
    }

    /**
     * Converts pixels to dp by dividing by the display density and truncating. For example, 30 px
     * at density 1.5 gives 20, and 10 px gives 6.
     */
    public static int pixelsDp(Activity activity, final float pixels)
    {
        // Zero returns at once without touching activity, so a null activity is allowed only in
        // this case.
        if(pixels == 0) return 0;

        if(!metricsRetrieved) {
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }
        return (int)(pixels / metrics.density);
    }

    /**
     * Prompts for the current password and calls callback.onSuccess only after
     * FastClient.checkPassword accepts it.
     */
    public static void confirmPassword(final Context context, final FoldrConfirmPasswordInterface callback) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(R.string.ENTER_PASSWORD);

        // Create EditText object
        final EditText input = new EditText(context);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        alertDialog.setView(input);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint(R.string.CURRENT_PASSWORD);
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());

        alertDialog.setPositiveButton(R.string.CONFIRM, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                DialogUtils.dismissKeyboard(context, input);
                final String pass = input.getText().toString();
                // An empty entry does nothing: the dialog closes and the callback is never called.
                if (!TextUtils.isEmpty(pass)) {
                    FastClient.checkPassword(context, pass, new FoldrOperationInterface()
                    {
                        @Override
                        public void onSuccess() {
                            callback.onSuccess();
                        }

                        @Override
                        public void onError(int statusCode, Exception ex) {
                            // A rejected password shows an error and never calls the callback.
                            DialogUtils.showError(context, context.getString(R.string.PASSWORD_INCORRECT));
                        }
                    });
                }
            }
        });

        alertDialog.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogUtils.dismissKeyboard(context, input);
            }
        });

        AlertDialog alert = alertDialog.create();
        // Show the keyboard when the dialog opens
        Window window = alert.getWindow();
        // The input mode must be set on the window before show() for the keyboard to open together
        // with the dialog.
        if(window != null) window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        alert.show();
    }

    /**
     * Shows a prompt pre-filled with existingValue and passes the entered text to
     * callback.onEnteredValue on confirm. Cancel only hides the keyboard. A limit of -1 means that
     * bound is unused. The length check decides whether the confirm button is enabled, so confirm
     * is only possible while the text is valid.
     */
    public static void enterValue(final Context context, final int messageResourceId, int hintResourceId, final String existingValue, int inputType, final int minLength, final int maxLength, final FoldrEnterValueInterface callback) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage(messageResourceId);

        // Create EditText object
        final EditText input = new EditText(context);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        input.setInputType(inputType);
        input.setText(existingValue);
        input.setHint(hintResourceId);
        alertDialog.setView(input);

        alertDialog.setPositiveButton(R.string.CONFIRM, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                DialogUtils.dismissKeyboard(context, input);
                String enteredValue = input.getText().toString();
                callback.onEnteredValue(enteredValue);
            }
        });

        alertDialog.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                DialogUtils.dismissKeyboard(context, input);
            }
        });

        // Show the keyboard when the dialog opens
        final AlertDialog dialog = alertDialog.create();
        Window window = dialog.getWindow();
        if(window != null) window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // The dialog's buttons exist only after it is shown, so the first enable check and the
        // cursor placement at the end of the existing value are done in onShow.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                boolean enableButton = StringUtils.isTextLengthValid(input.getText().toString(), minLength, maxLength);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enableButton);
                if(existingValue != null) {
                    input.setSelection(existingValue.length());
                }
            }
        });

        // A watcher is added only when at least one bound is set. With both bounds at -1, only the
        // check in onShow applies.
        if (minLength != -1 || maxLength != -1)  {
            input.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count)
                {
                }

                @Override
                public void afterTextChanged(Editable editable)
                {
                    // The enabled state is checked again after each edit, so typing past maxLength
                    // or deleting below minLength disables confirm.
                    boolean enableButton = StringUtils.isTextLengthValid(input.getText().toString(), minLength, maxLength);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enableButton);
                }
            });
        }

        dialog.show();
    }

    /**
     * Asks the user to confirm sign-out. Only the positive button calls callback.onConfirmed, and
     * it does so before the dialog is dismissed. The negative button only cancels.
     */
    public static void confirmLogout(Context context, final FoldrConfirmLogoutInterface callback) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(R.string.SIGN_OUT);
        alertDialog
                .setMessage(R.string.MESSAGE_ARE_YOU_SURE_CONTINUE)
                .setPositiveButton(R.string.YES_CONTINUE, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        callback.onConfirmed();
                        dialog.dismiss();
                        return;
                    }
                })
                .setNegativeButton(R.string.NO_THANKS, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        return;
                    }
                });

        alertDialog.create().show();
    }

    /**
     * Sizes the list to show every row without scrolling by measuring each adapter view and
     * summing the heights. For example, 3 rows of 40 px with a 1 px divider give 120 + 2 * 1 =
     * 122. An empty adapter gives 0, and a list with no adapter is left as it is.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // One row view is passed back in as the convertView, so the adapter can reuse it
            // instead of inflating a new view for each row.
            view = listAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // There is one divider between each pair of rows, so count - 1 dividers are added, clamped
        // at 0 for an empty list.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Animates the text size between the two values over the given time. With reverse set, it runs
     * from scaleTo back to scaleFrom. Sizes are applied through setTextSize(float), which uses sp
     * units. A null view does nothing.
     */
    public static void scaleTextSize(final TextView tv, float scaleFrom, float scaleTo, int timeMilliseconds, boolean reverse)
    {
        if(tv != null)
        {
            ValueAnimator anim = ValueAnimator.ofFloat(reverse ? scaleTo : scaleFrom, reverse ? scaleFrom : scaleTo);
            anim.setDuration(timeMilliseconds);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator)
                {
                    float value = (float)valueAnimator.getAnimatedValue();
                    tv.setTextSize(value);
                }
            });
            anim.start();
        }
    }

    /**
     * Builds a Date from the picker's day, month and year. A null picker gives the current moment.
     */
    public static Date getDateFromDatePicker(DatePicker datePicker){
        if(datePicker == null) return Calendar.getInstance().getTime();

        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year =  datePicker.getYear();

        Calendar calendar = Calendar.getInstance();
        // DatePicker months are zero-based like Calendar's, so they pass through unchanged. The
        // time of day is kept from the current moment.
        calendar.set(year, month, day);

        return calendar.getTime();
    }

    /**
     * Returns false when the parent or button is missing, so a missing button counts as unchecked.
     */
    public static boolean getRadioButtonIsChecked(final View parentView, int radioButtonId)
    {
        if (parentView == null) return false;

        RadioButton radioButton = (RadioButton)parentView.findViewById(radioButtonId);
        return (radioButton != null) && radioButton.isChecked();
    }

    public static boolean getCheckBoxIsChecked(final View parentView, int checkBoxId)
    {
        if (parentView == null) return false;

        CheckBox checkBox = (CheckBox)parentView.findViewById(checkBoxId);
        return (checkBox != null) && checkBox.isChecked();
    }

    /**
     * A missing parent or button is silently ignored.
     */
    public static void setRadioButtonIsChecked(final View parentView, int radioButtonId, boolean value)
    {
        if (parentView == null) return;

        RadioButton radioButton = (RadioButton)parentView.findViewById(radioButtonId);
        if(radioButton != null) radioButton.setChecked(value);
    }

    public static void setCheckBoxIsChecked(final View parentView, int checkBoxId, boolean value)
    {
        if (parentView == null) return;

        CheckBox checkBox = (CheckBox)parentView.findViewById(checkBoxId);
        if(checkBox != null) checkBox.setChecked(value);
    }

    /**
     * Decodes the file and scales it to 1024 px wide, keeping the aspect ratio. Each failed
     * attempt raises inSampleSize by one, up to 32, and the method returns null if every attempt
     * fails.
     */
    private static Bitmap loadScaledBitmap(String path, int desiredWidth, int desiredHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if(desiredWidth > 0) options.outWidth = desiredWidth;
        if(desiredHeight > 0) options.outHeight = desiredHeight;

        Bitmap bitmap = null;
        double finalWidth = 1024;
        // The starting value comes from the length of the path string. For a 60-character path, 60
        // / 1000000 is 0 in long division, plus 0.5 truncates to 0, and BitmapFactory treats a
        // sample size of 0 like 1.
        options.inSampleSize = (int)(path.length() / ImageScaleDivisor + 0.5);
        while(options.inSampleSize <= 32) {
            try {
                Bitmap temp = BitmapFactory.decodeFile(path, options);
                try {
                    // If decodeFile returned null, temp.getHeight() throws. The catch below
                    // handles that case like any other scaling failure.
                    bitmap = Bitmap.createScaledBitmap(temp, (int) finalWidth, (int) (temp.getHeight() * (finalWidth / temp.getWidth())), true);
                    // createScaledBitmap may hand back the source itself when no scaling is needed
                    if (bitmap != temp) temp.recycle();
                    return bitmap;
                } catch (Exception error) {
                    Logger.e("Foldr", "Scaling Error - retrying with lower value");
                    if (temp != null) temp.recycle();
                    // After a scaling failure, the next attempt targets 512 px and also uses a
                    // higher sample size, because inSampleSize is still incremented below.
                    finalWidth = 512;  // Try smaller image if first fails
                }

            } catch (OutOfMemoryError error) {
                // An out-of-memory error during decode keeps the target width and retries with a
                // coarser sample size.
                Logger.e("Foldr", "Out of memory reading bitmap - retrying with higher value");
            }

            options.inSampleSize++;
        }
        return bitmap;
    }
}
