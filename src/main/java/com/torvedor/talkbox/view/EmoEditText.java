/*
 * Edit text that treats emoticon image spans as single units: backspace removes a whole ImageSpan
 * when the caret is inside or just after one, and paste rebuilds the whole message so emoticon
 * spans are recreated around the pasted text. Both handlers act on the EditText passed to setup()
 * rather than on this view, so setup() must run before any key or menu event arrives; setup() also
 * takes the clipboard from AppGlobals.
 */
package com.torvedor.talkbox.view;

import android.content.Context;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.torvedor.talkbox.ChatActivity;

import unnamed.AppGlobals;

public class EmoEditText extends EditText {
	
	private Context context;
	private EditText editText;
	private ClipboardManager clipboardManager;

	public EmoEditText(Context context) {
		super(context);
	}
	public EmoEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public EmoEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	/**
	 * Stores the target edit text, the context handed to the emoji span builder, and the clipboard
	 * that paste reads.
	 */
	public void setup(Context context, EditText editText){
		this.context = context;
		this.editText = editText;
		clipboardManager = AppGlobals.application.getClipboard();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int handled = 0;
		if(keyCode == KeyEvent.KEYCODE_DEL){
			int selIndex1 = editText.getSelectionStart();
			int selIndex2 = editText.getSelectionEnd();
			int start, end;
			// Selection ends can come in either order; swapping them gives start <= end, so
			// delete() always gets a forward range.
			if (selIndex1 > selIndex2) {
				start = selIndex2;
				end = selIndex1;
			} else {
				start = selIndex1;
				end = selIndex2;
			}
			Editable t = editText.getText();
			// A bare caret removes one unit before it, while a selected range is removed in one
			// delete.
			if (start == end) {
				if (t instanceof Spannable) {
					Spannable s = (Spannable) t;
					ImageSpan[] spans = s.getSpans(0, s.length(), ImageSpan.class);
					boolean del = false;
					// an emoticon image span is deleted as a whole
					for (int i = 0; i < spans.length; ++i) {
						int spanstart = s.getSpanStart(spans[i]);
						int spanend = s.getSpanEnd(spans[i]);
						// The caret must be past the span's first character and no later than its
						// end. With a span over 4..8, a caret at 8 deletes 4..8, while a caret at
						// 4 falls through and deletes only the character at 3.
						if (start > spanstart && start <= spanend) {
							editText.getText().delete(spanstart, spanend);
							del = true;
							break;
						}
					}
					if (!del) {
						// A caret at 0 has nothing before it, so nothing is deleted.
						if (start - 1 >= 0) {
							editText.getText().delete(start - 1, start);
						}
					}
				} else {
					if (start - 1 >= 0) {
						editText.getText().delete(start - 1, start);
					}
				}
			} else {
				editText.getText().delete(start, end);
			}
		} else {
		   // Keys other than delete get the normal EditText handling.
		   handled = super.onKeyDown(keyCode, event) ? 1:0;
		}
		return handled == 1;
	}
	
	@Override
	public boolean onTextContextMenuItem(int id) {
	    switch (id) {
	    case android.R.id.paste:
	        // The new message is built from plain text, so existing spans are dropped and
	        // buildEmojiSpansWithStatus recreates them together with any for the pasted text.
	        final String oldMessage = editText.getText().toString();
	        if (editText.getSelectionStart() != editText.getSelectionEnd()) {
	            final int start;
	            final int end;
	            if (editText.getSelectionStart() < editText.getSelectionEnd()) {
	                start = editText.getSelectionStart();
	                end = editText.getSelectionEnd();
	            } else {
	                start = editText.getSelectionEnd();
	                end = editText.getSelectionStart();
	            }
	            // Example: text "hello", selection 1..3 and clipboard "XY" give "hXYlo".
	            final String newMessage = oldMessage.substring(0, start)
	                    + clipboardManager.getText().toString() + oldMessage.substring(end, oldMessage.length());
	            editText.setText(ChatActivity.buildEmojiSpansWithStatus(context, newMessage, AppGlobals.application.getServices().getResourceManager().getEmoticonStore().getEmoticonSets()));
	            // The caret moves to the end of the whole message, not to the end of the pasted
	            // part.
	            editText.setSelection(editText.getText().length());
	        } else {
	            // With no selection, the clipboard text goes in at the caret.
	            final int caret = editText.getSelectionStart();
	            final String newMessage = oldMessage.substring(0, caret)
	                    + clipboardManager.getText().toString() + oldMessage.substring(caret);
	            editText.setText(ChatActivity.buildEmojiSpansWithStatus(context, newMessage, AppGlobals.application.getServices().getResourceManager().getEmoticonStore().getEmoticonSets()));
                editText.setSelection(editText.getText().length());
	        }
	        // Returning true stops the default paste from inserting the clipboard a second time.
	        return true;
	    }
	    // Cut, copy and every other menu item keep the default behaviour.
	    return super.onTextContextMenuItem(id);
	}
}
