package com.aldaza.tert.components.commons;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The PIN entry field of the lock and PIN screens. Its input type and length come from the layout.
 */
public class PinEntryEditTextView extends AppCompatEditText {

  /**
   * Every constructor only passes through, so layout attributes and styles apply exactly as for a
   * plain AppCompatEditText.
   */
  public PinEntryEditTextView(Context context) {
    super(context);
  }

  public PinEntryEditTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PinEntryEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
}
