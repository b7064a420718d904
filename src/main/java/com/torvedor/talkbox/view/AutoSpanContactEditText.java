/*
 * Keeps a list of chip names beside the text's ImageSpans, and a text watcher reconciles the two
 * after each user edit. A single-character deletion inside a chip is caught before it happens and
 * widened to the whole chip and its space. Other edits are checked for vanished chips and for a
 * finished name after the last chip. Changes the view makes itself run with the editing flag set,
 * and the watcher skips them.
 */
package com.torvedor.talkbox.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;

import unnamed.SearchListener;

/**
 * A field of picked names: each picked name is a chip (an ImageSpan over the name) followed by
 * one space. A name typed after the chips and ended with ',' ';' or Enter is offered to the
 * SearchListener and becomes a chip when accepted; deleting into a chip removes the whole chip.
 */
public class AutoSpanContactEditText extends EditText {

    private SearchListener searchListener;
    /**
     * Set while the view rewrites its own text, so the watcher does not process those changes.
     */
    private boolean editing;
    /**
     * Names in the order they were added, duplicates kept; compared with the remaining spans to
     * find chips removed by larger edits.
     */
    private ArrayList<String> chipNames = new ArrayList<String>();

    public AutoSpanContactEditText(Context context) {
        super(context);
        init();
    }

    public AutoSpanContactEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoSpanContactEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            private String removedChip;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                removedChip = null;
                // Only a deletion of one character with nothing inserted, such as a backspace, can
                // hit a chip.
                if (editing || count != 1 || after != 0 || !(s instanceof Spannable)) {
                    return;
                }
                // One character deleted: if it lies in a chip, the whole chip goes.
                for (ImageSpan span : ((Spannable) s).getSpans(start, start + 1, ImageSpan.class)) {
                    removedChip = span.getSource();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                if (editing) {
                    return;
                }
                if (removedChip != null) {
                    removeChip(text, removedChip);
                }
                else if (text.length() == 0) {
                    chipNames.clear();
                    if (searchListener != null) {
                        searchListener.onTextCleared();
                    }
                }
                else {
                    checkDeletedChips(text);
                    checkTypedName(text);
                }
            }
        });
    }

    public void setSearchListener(SearchListener listener) {
        searchListener = listener;
    }

    /** End offset of the last chip (with its space), 0 when there is none. */
    public int getSpanEnd() {
        Editable text = getText();
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        int end = 0;
        for (ImageSpan span : spans) {
            end = Math.max(end, text.getSpanEnd(span));
        }
        // The chip's space belongs to it: with chip "Ann" over 0..3 and a space at 3, the result
        // is 4.
        if (end > 0 && end < text.length() && text.charAt(end) == ' ') {
            end++;
        }
        return end;
    }

    /** Deletes text, chips within it included; the listener hears of chips deleted. */
    public void deleteRange(int start, int end) {
        // The watcher is not suppressed, so afterTextChanged reports each chip the range took.
        getText().delete(start, end);
    }

    /** Appends a chip for the name, then one space outside it. */
    public void addSpan(String name) {
        editing = true;
        Editable text = getText();
        int start = text.length();
        text.append(name);
        // EXCLUSIVE_EXCLUSIVE keeps characters typed at either edge out of the chip; getSource
        // returns the name, and chips are found by it later.
        text.setSpan(new ImageSpan(getContext(), chipBitmap(name), ImageSpan.ALIGN_BASELINE) {
            @Override
            public String getSource() {
                return name;
            }
        }, start, start + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.append(' ');
        chipNames.add(name);
        setSelection(text.length());
        editing = false;
    }

    /**
     * Runs after the character is gone and the span has shrunk: deleting the second n of "Ann bob"
     * leaves the span over "An", and deleting it plus the following space leaves "bob".
     */
    private void removeChip(Editable text, String name) {
        if (searchListener != null) {
            searchListener.onNameRemoving(name);
        }
        editing = true;
        // Only the first chip with this name is removed, and chipNames loses one matching entry.
        for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
            if (name.equals(span.getSource())) {
                int start = text.getSpanStart(span);
                int end = Math.min(text.getSpanEnd(span), text.length());
                text.removeSpan(span);
                if (end < text.length() && text.charAt(end) == ' ') {
                    end++;
                }
                text.delete(start, end);
                break;
            }
        }
        chipNames.remove(name);
        editing = false;
        if (searchListener != null) {
            searchListener.onNameRemoved(name);
        }
    }

    /**
     * Counts spans against names as a multiset: with two "Ann" chips and one span left, one
     * onNameDeleted("Ann") is sent.
     */
    private void checkDeletedChips(Editable text) {
        ArrayList<String> present = new ArrayList<String>();
        for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
            present.add(span.getSource());
        }
        // A copy is iterated because chipNames shrinks inside the loop.
        for (String name : new ArrayList<String>(chipNames)) {
            if (present.remove(name)) {
                continue;
            }
            chipNames.remove(name);
            if (searchListener != null) {
                searchListener.onNameDeleted(name);
            }
        }
    }

    /**
     * With chip "Ann" and its space before "bob,", from is 4 and the name is "bob"; text ending in
     * anything but ',' ';' or a newline is left alone.
     */
    private void checkTypedName(Editable text) {
        int from = getSpanEnd();
        if (from > text.length()) {
            return;
        }
        String typed = text.subSequence(from, text.length()).toString();
        char last = typed.isEmpty() ? 0 : typed.charAt(typed.length() - 1);
        if (last != ',' && last != ';' && last != '\n') {
            return;
        }
        String name = typed.substring(0, typed.length() - 1).trim();
        // Answer 1 makes a chip, 0 keeps the trimmed name as plain text without its separator, and
        // any other value drops it; an empty name or no listener counts as 0.
        int answer = name.isEmpty() || searchListener == null ? 0
            : searchListener.onNameAdding(name);
        editing = true;
        text.delete(from, text.length());
        if (answer == 0) {
            text.append(name);
        }
        editing = false;
        if (answer == 1) {
            addSpan(name);
        }
        // Sent for every non-empty name, whatever the answer.
        if (searchListener != null && !name.isEmpty()) {
            searchListener.onNameAdded(name);
        }
    }

    /**
     * At a 42 px text size, pad is 14, height 54 and the name's baseline 40.
     */
    private Bitmap chipBitmap(String name) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(getTextSize());
        int pad = (int) (getTextSize() / 3);
        int width = (int) paint.measureText(name) + 2 * pad;
        int height = (int) (getTextSize() * 1.3f);
        // Each side is at least 1 because Bitmap.createBitmap rejects a zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1),
            Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        paint.setColor(Color.rgb(0x2E, 0x6D, 0xB4));
        canvas.drawRoundRect(new RectF(0, 0, width, height), pad, pad, paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(name, pad, height - pad, paint);
        return bitmap;
    }
}
