/*
 * A numeric keypad screen builds a password from digit taps, clears it on reset, and on submit
 * hands it to the hosting activity through AdminLogonPanelListener. onCreateView first colours
 * every keypad button from the web service's customization response, then takes the hosting
 * activity as the listener, then calls init, which wires the back button and one click listener
 * per keypad button. Each click listener looks up the password field when it runs, so every button
 * edits the same field.
 */
package com.fenletor.goqueuereceipt;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.fenletor.goqueuereceipt.model.AdminLogonPanelListener;
import com.fenletor.goqueuereceipt.model.CommonUtils;
import com.fenletor.goqueuereceipt.webservice.WebserviceState;

public class AdminLogonPanelFragment extends Fragment {
    /**
     * Prefix for this class's log lines.
     */
    static final String TAG = "AdminLogonPanelFragment :: ";

    /**
     * Order matters: indices 0 to 9 hold b0 to b9, so a digit button's index is the digit it
     * types. breset sits at 10 and bsubmit at 11, but the click handler checks both ids before the
     * digit branch, so 10 and 11 are never appended.
     */
    static int buttonList[] = {R.id.b0, R.id.b1, R.id.b2, R.id.b3, R.id.b4, R.id.b5, R.id.b6, R.id.b7, R.id.b8, R.id.b9, R.id.breset, R.id.bsubmit};

    /**
     * Set from the hosting activity in onCreateView; the click handlers check it for null before
     * calling it.
     */
    private AdminLogonPanelListener adminLogonPanelListener;

    public AdminLogonPanelFragment() {
        // Required empty public constructor
    }

    /**
     * Linear search of buttonList by view id, returning the index or -1 when the id is not listed.
     * Example: R.id.b7 is at index 7, so 7 is returned and a tap on b7 appends "7".
     */
    public int getButtonPosition(int resourceId) {
        for (int i = 0; i < buttonList.length; i++) {
            if (buttonList[i] == resourceId) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Builds one listener per button, closing over the fragment's root view and that button. The
     * handler branches on the button's id: reset, submit, or digit.
     */
    View.OnClickListener getOnClickDoSomething(final View view, final Button button){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick...");
                // Looked up on every click from the captured root view rather than cached.
                EditText logonPasswordFieldEditText = (EditText)view.findViewById(R.id.logonPasswordField);
                if (button.getId() == R.id.breset) {
                    // Reset empties the field completely; there is no single-character delete.
                    logonPasswordFieldEditText.setText("");
                }
                else if (button.getId() == R.id.bsubmit) {
                    // Submit requires at least one non-whitespace character; the text is passed on
                    // as typed, not trimmed.
                    if ((logonPasswordFieldEditText.getText().toString() != null) && (logonPasswordFieldEditText.getText().toString().trim().length() > 0)) {
                        if (adminLogonPanelListener != null) {
                            adminLogonPanelListener.onAdminLogonSubmitText(logonPasswordFieldEditText.getText().toString());
                        }
                    }
                    else {
                        // An empty field only shows a toast; the listener is not called.
                        CommonUtils.getInstance().printToast(getActivity(), getActivity().getString(R.string.password_must_be_filled));
                    }
                }
                else {
                    // digit buttons: their position in buttonList is the digit
                    logonPasswordFieldEditText.setText(logonPasswordFieldEditText.getText().toString() + (getButtonPosition(button.getId())));
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.admin_logon_panel_fragment, container, false);

        // Each of the twelve keypad buttons gets a top-to-bottom gradient from the response's top
        // and bottom colours and text in its font colour. This needs the customization response
        // loaded before the view is created, and Color.parseColor throws IllegalArgumentException
        // on a colour string it cannot parse.
        view.findViewById(R.id.b0).setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonTop()), Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonBottom())}));
        ((Button) view.findViewById(R.id.b0)).setTextColor(Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonFont()));

        view.findViewById(R.id.b1).setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonTop()), Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonBottom())}));
        ((Button) view.findViewById(R.id.b1)).setTextColor(Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonFont()));

        view.findViewById(R.id.b2).setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonTop()), Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonBottom())}));
        ((Button) view.findViewById(R.id.b2)).setTextColor(Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonFont()));

        view.findViewById(R.id.b3).setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonTop()), Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonBottom())}));
        ((Button) view.findViewById(R.id.b3)).setTextColor(Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonFont()));

        view.findViewById(R.id.b4).setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonTop()), Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonBottom())}));
        ((Button) view.findViewById(R.id.b4)).setTextColor(Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonFont()));

        view.findViewById(R.id.b5).setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonTop()), Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonBottom())}));
        ((Button) view.findViewById(R.id.b5)).setTextColor(Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonFont()));

        view.findViewById(R.id.b6).setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonTop()), Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonBottom())}));
        ((Button) view.findViewById(R.id.b6)).setTextColor(Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonFont()));

        view.findViewById(R.id.b7).setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonTop()), Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonBottom())}));
        ((Button) view.findViewById(R.id.b7)).setTextColor(Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonFont()));

        view.findViewById(R.id.b8).setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonTop()), Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonBottom())}));
        ((Button) view.findViewById(R.id.b8)).setTextColor(Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonFont()));

        view.findViewById(R.id.b9).setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonTop()), Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonBottom())}));
        ((Button) view.findViewById(R.id.b9)).setTextColor(Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonFont()));

        // Reset and submit use the same digit-button colours, so the whole keypad matches.
        view.findViewById(R.id.breset).setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonTop()), Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonBottom())}));
        ((Button) view.findViewById(R.id.breset)).setTextColor(Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonFont()));

        view.findViewById(R.id.bsubmit).setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonTop()), Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonBottom())}));
        ((Button) view.findViewById(R.id.bsubmit)).setTextColor(Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumberButtonFont()));

        // The hosting activity must implement AdminLogonPanelListener or this cast throws
        // ClassCastException. It is reassigned on every view creation, before init wires the click
        // handlers that use it.
        adminLogonPanelListener = (AdminLogonPanelListener)getActivity();
        init(view);
        return view;
    }

    private void init(final View view) {

        // Back does nothing but forward the press to the listener, if one is set.
        final Button backButton = (Button)view.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adminLogonPanelListener != null) {
                    adminLogonPanelListener.onAdminLogonBackButtonClicked();
                }
            }
        });

        EditText logonPasswordFieldEditText = (EditText)view.findViewById(R.id.logonPasswordField);
        // TYPE_NULL keeps the soft keyboard from opening, so the on-screen buttons are the only
        // way to enter text.
        logonPasswordFieldEditText.setInputType(InputType.TYPE_NULL);

        // Wires all twelve entries of buttonList; each layout id in it must exist as a Button, or
        // the cast or the setOnClickListener call fails.
        for (int i = 0; i < buttonList.length; i++) {
            final Button button = (Button)view.findViewById(buttonList[i]);
            Log.d(TAG, "before setOnClickListener for button : " + i);
            button.setOnClickListener(getOnClickDoSomething(view, button));
            Log.d(TAG, "after setOnClickListener for button : " + i);
            // Every keypad button also gets the shared touch listener from CommonUtils alongside
            // its click handler.
            button.setOnTouchListener(CommonUtils.getInstance().getBasicOnTouchListener());
        }
    }

}
