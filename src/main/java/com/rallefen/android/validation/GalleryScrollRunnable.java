/*
 * Recomputes a horizontal gallery's page from its scroll offset, then updates the counter, the
 * previous and next buttons and the owner's saved page, and asks the owner to refresh visibility;
 * the owner runs it on every gallery scroll and once after restoring a page.
 */
package com.rallefen.android.validation;

import android.widget.HorizontalScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;

final class GalleryScrollRunnable implements Runnable {
    private final WebsiteBuilderView owner;
    private final JSONArray array;
    private final HorizontalScrollView scrollView;
    private final int itemWidth;
    private final int gap;
    private final TextView counter;
    private final TextView prevButton;
    private final TextView nextButton;
    private final int index;
    public GalleryScrollRunnable(WebsiteBuilderView owner, JSONArray array, HorizontalScrollView scrollView, int itemWidth, int gap, TextView counter, TextView prevButton, TextView nextButton, int index) {
        super();
        this.owner = owner;
        this.array = array;
        this.scrollView = scrollView;
        this.itemWidth = itemWidth;
        this.gap = gap;
        this.counter = counter;
        this.prevButton = prevButton;
        this.nextButton = nextButton;
        this.index = index;
    }

    @Override
    public final void run() {
        // Rounds to the nearest page, not down: itemWidth 900 and gap 54 give a step of 954, so
        // scrollX 1500 gives 1.57, which rounds to page 2, the third card.
        int page = Math.max(0, Math.min(array.length() - 1, Math.round((float) scrollView.getScrollX() / (itemWidth + gap))));
        counter.setText(String.format(Locale.ROOT, "%02d / %02d", page + 1, array.length()));
        prevButton.setEnabled(page > 0);
        prevButton.setAlpha(page > 0 ? 1f : 0.35f);
        nextButton.setEnabled(page < array.length() - 1);
        nextButton.setAlpha(page < array.length() - 1 ? 1f : 0.35f);
        // Uses the key that gallery() reads back, so a rebuilt gallery reopens on this page.
        owner.galleryPositions.put("g" + index, page);
        owner.updateVisibility();
    }
}
