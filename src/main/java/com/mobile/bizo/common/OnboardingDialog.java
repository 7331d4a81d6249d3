/*
 * Walks the user through a fixed list of text pages in a full-screen dialog with one button. The
 * constructor builds a vertical layout with the text above the button and shows the first page.
 * Each click moves to the next page and redraws it through showPage. On the last page, a click
 * passes the dialog to the callback instead of closing it.
 */
package com.mobile.bizo.common;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Introduces the app page by page; the last page's button ends it through the callback.
 */
public class OnboardingDialog extends Dialog {

    public interface OnboardingCallback {
        void onEndReached(OnboardingDialog dialog);
    }

    protected static final int[] PAGES = new int[] { R.string.onboarding_page_1, R.string.onboarding_page_2, R.string.onboarding_page_3 };

    protected OnboardingCallback callback;
    protected int page = 0;
    protected TextView pageText;
    protected Button nextButton;

    public OnboardingDialog(AppLibraryActivity activity) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // The back key doesn't dismiss it, so ending the dialog is left to the callback.
        setCancelable(false);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) Util.pxFromDp(activity, 24);
        content.setPadding(padding, padding, padding, padding);

        pageText = new TextView(activity);
        // Height 0 with weight 1 gives the text all the space the button leaves.
        content.addView(pageText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        nextButton = new Button(activity);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (page < PAGES.length - 1) {
                    page++;
                    showPage();
                } else if (callback != null) {
                    callback.onEndReached(OnboardingDialog.this);
                }
            }
        });
        content.addView(nextButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(content);
        // Runs after both views exist, since showPage writes to them.
        showPage();
    }

    protected void showPage() {
        pageText.setText(PAGES[page]);
        // Every page but the last gets the next label; with three pages, index 2 gets the start
        // label.
        nextButton.setText(page < PAGES.length - 1 ? R.string.onboarding_next_button : R.string.onboarding_start_button);
    }

    public void setCallback(OnboardingCallback callback) {
        this.callback = callback;
    }

    /**
     * Also called by the activity when it starts, so the dialog follows the activity's lifecycle.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
