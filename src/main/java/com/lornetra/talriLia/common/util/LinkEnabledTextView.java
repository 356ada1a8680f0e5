/*
 * A TextView that finds phone numbers and http or https links in a string with regular
 * expressions, wraps each match in a clickable span and displays the result. gatherLinksForText
 * fills listOfLinks in pattern order and applies the spans. A click on a span reports its matched
 * text to the TextLinkClickListener given to setOnTextLinkClickListener, and getOrderOfTheLink
 * maps such text back to its position in that list. Because listOfLinks is shared state,
 * getOrderOfTheLink reflects only the most recent gatherLinksForText call.
 */
package com.lornetra.talriLia.common.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkEnabledTextView extends TextView {

    /**
     * One match: the matched text, its click span, and its start and end offsets in the spannable
     * string, with the end exclusive.
     */
    class Hyperlink {
        CharSequence    textSpan;
        InternalURLSpan span;
        int             start;
        int             end;
    }

    /**
     * Keeps the matched text and passes it to mListener on click; mListener is read at click time,
     * so a listener set after gatherLinksForText still takes effect.
     */
    public class InternalURLSpan extends ClickableSpan {
        private String clickedSpan;

        public InternalURLSpan(String clickedSpan) {
            this.clickedSpan = clickedSpan;
        }

        @Override
        public void onClick(View widget) {
            mListener.onTextLinkClick(widget, clickedSpan);
        }
    }

    Pattern             screenNamePattern   = Pattern.compile("(@[a-zA-Z0-9_]+)");
    Pattern             hashTagsPattern     = Pattern.compile("(#[a-zA-Z0-9_-]+)");
    Pattern             hyperLinksPattern   = Pattern.compile("([Hh][tT][tT][pP][sS]?:\\/\\/[^ ,'\">\\]\\)]*[^\\. ,'\">\\]\\)])");
    /**
     * The group needs at least one digit and allows dashes between digits; the match includes its
     * two-character ": " prefix, which gatherLinks trims off.
     */
    Pattern             phonePattern        = Pattern.compile(": (([\\d]*[-]*[\\d])+)"); // Find all phone numbers of that only have dashes
    Pattern             phoneWithNewLinePattern    = Pattern.compile(":\n(([\\d]*[-]*[\\d])+)"); // Find all phone numbers of that only have dashes with  \n before for new line
    Pattern             phone1800Pattern    = Pattern.compile("1-8(([\\d]*[-]*[\\d])+)"); // Handle strings that start with 1-800

    /**
     * Filled in pattern order: colon-space phones, colon-newline phones, "1-8" numbers, then URLs;
     * getOrderOfTheLink numbers entries by this order.
     */
    private ArrayList<Hyperlink> listOfLinks = new ArrayList<Hyperlink>();

    TextLinkClickListener   mListener;

    public LinkEnabledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Matches are collected afresh in listOfLinks on each call; overlapping matches from
     * different patterns each get a span.
     */
    public void gatherLinksForText(String text) {
        SpannableString spannableString = new SpannableString(text);
        listOfLinks.clear();
        gatherLinks(listOfLinks, spannableString, phonePattern);
        gatherLinks(listOfLinks, spannableString, phoneWithNewLinePattern);
        gatherLinks(listOfLinks, spannableString, phone1800Pattern);
        gatherLinks(listOfLinks, spannableString, hyperLinksPattern);

        for (int i = 0; i < listOfLinks.size(); i++) {
            Hyperlink linkSpec = listOfLinks.get(i);
            Log.v("listOfLinks :: " + linkSpec.textSpan, "listOfLinks :: " + linkSpec.textSpan);
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of a match out of its
            // span.
            spannableString.setSpan(linkSpec.span, linkSpec.start, linkSpec.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        setText(spannableString);
    }

    /**
     * Returns "phone_" plus the 1-based position of the first stored match whose text equals the
     * argument exactly, or "-1" if none does; the same prefix is used for every kind, so with one
     * phone number followed by a URL, the URL's text gives "phone_2".
     */
    public String getOrderOfTheLink(String string) {
        String link;
        for (int i = 0; i < listOfLinks.size(); i++) {
            if (string.compareTo(listOfLinks.get(i).textSpan.toString()) == 0) {
                link = String.format("phone_"+(i+1));
                return link;
            }
        }

        return "-1";
    }

    public void setOnTextLinkClickListener(TextLinkClickListener newListener) {
        mListener = newListener;
    }

    private final void gatherLinks(ArrayList<Hyperlink> links, Spannable s, Pattern pattern) {
        // Matcher matching the pattern
        Matcher m = pattern.matcher(s);

        // Each find() resumes after the previous match, so matches of a single pattern never
        // overlap one another.
        while (m.find()) {
            int start = m.start();
            // Skip the ": " or ":\n" prefix matched by the phone patterns
            String spanText = s.toString().substring(start, start + 2);
            // Example: a match ": 555-1234" at offset 4 ends at 14; its start moves to 6, giving
            // the text "555-1234".
            if(spanText.contains(": ") || spanText.contains(":\n")) {
                start = start+2;
            }
            int end = m.end();
            Hyperlink spec = new Hyperlink();
            spec.textSpan = s.subSequence(start, end);
            // The span holds the trimmed text, so a click reports the number without the colon
            // prefix.
            spec.span = new InternalURLSpan(spec.textSpan.toString());
            spec.start = start;
            spec.end = end;

            links.add(spec);
        }
    }
}
