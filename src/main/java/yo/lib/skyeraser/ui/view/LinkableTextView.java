package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements a text view with links inside it
 */
public class LinkableTextView extends AppCompatTextView {

	private List<Hyperlink>         mHyperlinks   = new ArrayList<>();
	private CharSequence            mSourceText;
	private OnLinkClickListener     mListener     = null;
	private final Context 			mContext;
	
	/**
	 * Holds a link's text, its range in the source text and its span
	 */
	class Hyperlink {
		CharSequence textSpan;
		int          start;
		int          end;
		InternalURLSpan span;
		
		public void setOnLinkClickListener(OnLinkClickListener listener) {
			span.setOnLinkClickListener(listener);
		}
	}

	/**
	 * Interface that receives click events from hyperlinks.
	 */
	public static interface OnLinkClickListener {
		/**
		 * Being fired from the textView when a link is touched.
		 */
		public void onLinkClick(View view, String clickedString);
	}

	/**
	 * Generic click listener for our URLSpan's
	 */
	public class InternalURLSpan extends ClickableSpan {
		private String               mText;
		private OnLinkClickListener  mOnLinkClickListener = null;

		public InternalURLSpan(String text) {
			mText = text;
		}

		public InternalURLSpan(String text, OnLinkClickListener listener) {
			mText = text;
			mOnLinkClickListener = listener;
		}

		private void setOnLinkClickListener(OnLinkClickListener listener) {
			mOnLinkClickListener = listener;
		}

		@Override
		public void onClick(View view) {
			if (mOnLinkClickListener != null) {
				// A listener set on the link itself takes priority over the view-wide listener.
				mOnLinkClickListener.onLinkClick(LinkableTextView.this, mText);
			} else {
				OnLinkClickListener listener =  mListener != null ? mListener : null;
				if (listener != null)
					listener.onLinkClick(LinkableTextView.this, mText);
			}
		}
	}

	public LinkableTextView(final Context context) {
		this(context, null, 0);
	}

	public LinkableTextView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LinkableTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;

		final MovementMethod m = getMovementMethod();
		// Clickable spans react only when a LinkMovementMethod is installed.
		if ((m == null || !(m instanceof LinkMovementMethod)) && getLinksClickable()) {
			setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * Gets called when a link is touched from our textview.
	 *
	 * @param l
	 *            the listener
	 */
	public void setOnLinkClickListener(final OnLinkClickListener l) {
		mListener = l;
	}


	public List<Hyperlink> getHyperlinks() {
		// The live list is returned, so callers' changes affect later applyChanges.
		return mHyperlinks;
	}

	/**
	 * Sets the raw text to drop links into.
	 *
	 * @param text The raw text
	 */
	public LinkableTextView setSourceText(final CharSequence text) {
		mSourceText = text;
		return this;
	}

	/**
	 * Linkifies the current text within the TextView (as set by setSourceText)
	 * based on the link elements passed into the method call.
	 *
	 * @param text The plain text of the links to linkify.
	 * @return this view
	 */
	public LinkableTextView addLinks(final List<CharSequence> text) {
		return addLinks(mSourceText, text);
	}

	/**
	 * Linkifies the current text within the TextView (as set by setSourceText)
	 * based on the link elements passed into the method call.
	 *
	 * @param linkMap A map of the plain text links and their targets.
	 * @return this view
	 */
	public LinkableTextView addLinks(final Map<CharSequence, String> linkMap) {
		return addLinks(mSourceText, linkMap);
	}

	public void clearHiperLinks() {
		mHyperlinks.clear();
	}

	/**
	 * Linkifies the text within the TextView based on the link elements passed into the method call.
	 *
	 * @param text  The source text
	 * @param links The plain text of the links to linkify.
	 * @return this view
	 */
	public LinkableTextView addLinks(final CharSequence text, final List<CharSequence> links) {
		if (!TextUtils.isEmpty(text)) {
			for (final CharSequence link: links) {
				Hyperlink spec   = new Hyperlink();
				spec.textSpan    = link;
				spec.span        = new InternalURLSpan(spec.textSpan.toString());

				// Only the first occurrence is linked, and a missing link gives start -1.
				spec.start       = text.toString().indexOf(spec.textSpan.toString());
				spec.end         = spec.start + spec.textSpan.length();
				mHyperlinks.add(spec);
			}
		}

		return this;
	}

	/**
	 * Linkifies the text within the TextView based on the link elements passed into the method call.
	 *
	 * @param text     The source text
	 * @param linkMap  A map of the plain text links and their targets.
	 * @return this view
	 */
	public LinkableTextView addLinks(final CharSequence text, final Map<CharSequence, String> linkMap) {
		if (!TextUtils.isEmpty(text)) {
			// The span reports the map value, not the visible link text, when clicked.
			for (final CharSequence s: linkMap.keySet()) {
				final String urlText     = linkMap.get(s);
				Hyperlink spec   = new Hyperlink();
				spec.textSpan    = s;
				spec.span        = new InternalURLSpan(urlText);

				spec.start       = text.toString().indexOf(spec.textSpan.toString());
				spec.end         = spec.start + spec.textSpan.length();
				mHyperlinks.add(spec);
			}
		}

		return this;
	}

	public LinkableTextView addOnLinkClickListener(final CharSequence linkText, OnLinkClickListener onLinkClickListener) {
		for (Hyperlink spec: mHyperlinks) {
			// Matching ignores case and applies to every link with that text.
			if (spec.textSpan.toString().equalsIgnoreCase(linkText.toString())) {
				spec.setOnLinkClickListener(onLinkClickListener);
			}
		}
		return this;
	}

	/**
	 * Applies all needed link's to text view
	 */
	public void applyChanges() {
		// Links from earlier addLinks calls stay until clearHiperLinks, so repeated calls
		// accumulate spans.
		final Spannable spanAbleText = new SpannableString(mSourceText);

		for (Hyperlink spec: mHyperlinks) {
			if (spec.start < 0) continue;
			spanAbleText.setSpan(spec.span, spec.start, spec.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		setText(spanAbleText);
	}

	public void setTextWithLink(int textResId, int linkTextResId) {
		setTextWithLink(mContext.getString(textResId), mContext.getString(linkTextResId));
	}
	
	/**
	 * Sets the text and makes the first occurrence of linkText inside it clickable
	 * @param text
	 * @param linkText
	 */
	public void setTextWithLink(CharSequence text, CharSequence linkText) {
		if (TextUtils.isEmpty(linkText)) {
			setText(text);
			return;
		}
		
		final Spannable spanAbleText = new SpannableString(text);
		Hyperlink link   = new Hyperlink();
		link.textSpan    = linkText;
		link.span        = new InternalURLSpan(link.textSpan.toString());
		link.start       = text.toString().indexOf(link.textSpan.toString());
		link.end         = link.start + link.textSpan.length();
		// If linkText is absent, start is -1 and setSpan throws.
		spanAbleText.setSpan(link.span, link.start, link.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Previous links are dropped, so only this one is left for addOnLinkClickListener.
		mHyperlinks.clear();
		mHyperlinks.add(link);
		setText(spanAbleText);
	}
}
