/*
 * Builds a labelled on/off row from two TextViews in an inflated layout: one holds the label and
 * the other an icon that acts as the check mark. Each constructor runs init before applying XML
 * attributes, because every setter writes into those TextViews. The checked flag lives in a field
 * and shows on screen only as whether the icon is visible or gone.
 */
package it.minnow.foldr.screens.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.joanzapata.iconify.Iconify;

import it.minnow.foldr.R;

public class CustomSwitch extends RelativeLayout {

    private TextView textTv;
    private TextView iconTv;
    private boolean checked;

    public CustomSwitch(Context context) {
        super(context);
        init();
    }

    public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        // Attributes must come after init, since the setters dereference textTv and iconTv, which
        // stay null until the layout is inflated.
        initAttributes(context, attrs);
    }

    public CustomSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        initAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomSwitch(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomSwitch);

        int indexCount = a.getIndexCount();
        // Iterating through getIndex visits only attributes present in the XML or style, so an
        // unset attribute leaves the layout's own value untouched.
        for(int i = 0; i < indexCount; i++) {

            int attr = a.getIndex(i);

            switch (attr) {
                case R.styleable.CustomSwitch_checked:
                    setChecked(a.getBoolean(attr, false));
                    break;
                case R.styleable.CustomSwitch_icon:
                    setIcon(a.getString(attr));
                    break;
                case R.styleable.CustomSwitch_iconColor:
                    setIconColor(a.getColor(attr, context.getResources().getColor(R.color.black)));
                    break;
                case R.styleable.CustomSwitch_iconSize:
                    // TextView.setTextSize(float) reads the value as scaled pixels, so the
                    // fallback 24 means 24sp.
                    setIconSize(a.getFloat(attr, 24));
                    break;
                case R.styleable.CustomSwitch_text:
                    setText(a.getString(attr));
                    break;
                case R.styleable.CustomSwitch_textColor:
                    setTextColor(a.getColor(attr, context.getResources().getColor(R.color.black)));
                    break;
                case R.styleable.CustomSwitch_textSize:
                    setTextSize(a.getFloat(attr, 15));
                    break;
            }
        }

        // Returns the TypedArray to the shared pool; it must not be read afterwards.
        a.recycle();
    }

    private void init() {
        inflate(getContext(), R.layout.custom_switch, this);
        textTv = (TextView) findViewById(R.id.custom_switch_text);
        iconTv = (TextView) findViewById(R.id.custom_switch_icon);
    }

    public void setText(String txt) {
        this.textTv.setText(txt);
    }

    private void setTextColor(int color) {
        this.textTv.setTextColor(color);
    }

    private void setTextSize(float size) {
        this.textTv.setTextSize(size);
    }

    private void setIcon(String ico) {
        this.iconTv.setText(ico);
        // Iconify converts icon markup found in the view's current text, so the text has to be set
        // first.
        Iconify.addIcons(iconTv);
    }

    private void setIconColor(int color) {
        this.iconTv.setTextColor(color);
    }

    private void setIconSize(float size) {
        this.iconTv.setTextSize(size);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        // GONE rather than INVISIBLE, so an unchecked row gives up the icon's space.
        this.iconTv.setVisibility(checked ? View.VISIBLE : View.GONE);
    }

    public boolean isChecked() {
        return this.checked;
    }
}
