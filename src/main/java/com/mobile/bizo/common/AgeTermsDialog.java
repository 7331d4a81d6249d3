package com.mobile.bizo.common;

import android.app.Activity;
import android.app.Dialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Asks for the user's age and for accepting the terms (the application's GDPR message). Accepting or
 * rejecting is possible once an age is chosen; the callback decides what follows.
 */
public class AgeTermsDialog extends Dialog {

    public interface AgeTermsCallback {
        void onTermsAccepted(AgeTermsDialog dialog);

        void onTermsRejected(AgeTermsDialog dialog);
    }

    protected AgeTermsCallback callback;
    protected AppLibraryActivity.UserAge selectedAge;
    protected Button acceptButton;
    protected Button rejectButton;

    public AgeTermsDialog(Activity activity) {
        super(activity);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        float textSize = activity.getResources().getDisplayMetrics().heightPixels * ((AppLibraryApp) activity.getApplication()).getAgeTermsTextHeightMult() * 0.5f;

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) Util.pxFromDp(activity, 16);
        content.setPadding(padding, padding, padding, padding);

        TextView termsText = new TextView(activity);
        termsText.setText(Html.fromHtml(((AppLibraryApp) activity.getApplication()).getGDPRMessage()));
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        termsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        content.addView(termsText);

        TextView ageText = new TextView(activity);
        ageText.setText(R.string.user_age_dialog_message);
        ageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        content.addView(ageText);

        RadioGroup ages = new RadioGroup(activity);
        for (final AppLibraryActivity.UserAge age : AppLibraryActivity.UserAge.values()) {
            RadioButton ageButton = new RadioButton(activity);
            ageButton.setText(age.labelResId);
            ageButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            ageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedAge = age;
                    updateButtons();
                }
            });
            ages.addView(ageButton);
        }
        content.addView(ages);

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        rejectButton = new Button(activity);
        rejectButton.setText(R.string.gdpr_disagree_button);
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onTermsRejected(AgeTermsDialog.this);
                }
            }
        });
        buttons.addView(rejectButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        acceptButton = new Button(activity);
        acceptButton.setText(R.string.gdpr_agree_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onTermsAccepted(AgeTermsDialog.this);
                }
            }
        });
        buttons.addView(acceptButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        content.addView(buttons);
        updateButtons();

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        setContentView(scroll);
    }

    protected void updateButtons() {
        acceptButton.setEnabled(selectedAge != null);
        rejectButton.setEnabled(selectedAge != null);
    }

    public void setCallback(AgeTermsCallback callback) {
        this.callback = callback;
    }

    public AppLibraryActivity.UserAge getSelectedAge() {
        return selectedAge;
    }
}
