/*
 * Describes one menu entry: an icon, a label given either as a string resource ID or as literal
 * text, an optional colour and alternate image, a checked state and a free tag. The value -1 marks
 * an unset text, colour or alternate image ID.
 */
package it.minnow.foldr.models;

import android.content.Context;

public class FoldrMenuItem {
    private final int iconId;
    private final int textId;
    private final String text;
    private int alternateImageId;
    private final int colourId;
    private boolean isChecked;
    private Object tag;

    /**
     * Resource-based items use their text ID as the default tag; the string-based constructors
     * leave the tag null.
     */
    public FoldrMenuItem(int iconId, int textId, int colourId) {
        this.iconId             = iconId;
        this.textId             = textId;
        setTag(this.textId);
        this.text               = null;
        this.colourId           = colourId;
        this.isChecked          = false;
        this.alternateImageId   = -1;
    }

    /**
     * Passes -1 as the colour, meaning no colour.
     */
    public FoldrMenuItem(int iconId, int textId) {
        this(iconId, textId, -1);
    }

    public FoldrMenuItem(int iconId, String text, int colourId) {
        this.iconId             = iconId;
        this.textId             = -1;
        this.text               = text;
        this.colourId           = colourId;
        this.isChecked          = false;
        this.alternateImageId   = -1;
    }

    public FoldrMenuItem(int iconId, String text) {
        this(iconId, text, -1);
    }

    /**
     * Resolves the resource when a text ID was given, otherwise returns the literal text.
     */
    public String getText(Context context) {
        String text;
        if (textId != -1) {
            text = context.getString(textId);
        } else {
            text = this.text;
        }

        return text;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public int getTextId() {
        return textId;
    }

    /**
     * Returns only the literal text, so it is null for items built from a resource ID.
     */
    public String getText() {
        return text;
    }

    public int getIconId() {
        return iconId;
    }

    public int getColourId() {
        return this.colourId;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public int getAlternateImageId() {
        return alternateImageId;
    }

    public void setAlternateImageId(int alternateImageId) {
        this.alternateImageId = alternateImageId;
    }

    /**
     * True once setAlternateImageId stores anything other than -1.
     */
    public boolean isUsingAlternateImageIcon() {
        return alternateImageId != -1;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FoldrMenuItem{");
        sb.append("iconId=").append(iconId);
        sb.append(", textId=").append(textId);
        sb.append(", text='").append(text).append('\'');
        sb.append(", colourId=").append(colourId);
        sb.append(", alternateImageId=").append(alternateImageId);
        sb.append(", isChecked=").append(isChecked);
        sb.append('}');
        return sb.toString();
    }
}
