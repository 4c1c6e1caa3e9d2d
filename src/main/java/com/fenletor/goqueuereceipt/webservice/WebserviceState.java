/*
 * Holds state fetched from a web service in one lazily created shared instance, and applies the
 * stored customization response to the views of a MainActivity. The state is a config response, a
 * customization response, a success flag, the last ticket panel response and an array of latest
 * call numbers. initGlobalAppsCustomization reads the customization response to set backgrounds,
 * texts, text sizes and colors, then styles each keypad button through setButtonColor.
 * setButtonColor builds pressed, selected and default drawables and text colors.
 * setGlobalAppsCustomizationResponse must be called before either styling method, and both touch
 * views, so they must run on the thread that owns the activity's views.
 */
package com.fenletor.goqueuereceipt.webservice;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.InputType;
import android.util.Log;
import android.util.StateSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.fenletor.goqueuereceipt.MainActivity;
import com.fenletor.goqueuereceipt.R;
import com.fenletor.goqueuereceipt.model.GlobalAppsConfigResponse;
import com.fenletor.goqueuereceipt.model.GlobalAppsCustomizationResponse;

import java.io.File;

public class WebserviceState {

    /**
     * Created on first use by getInstance and kept for the life of the process.
     */
    private static WebserviceState instance;

    /**
     * Unlike the flag and string below, these fields are not volatile, so visibility across
     * threads depends on whatever synchronization the callers use.
     */
    GlobalAppsConfigResponse globalAppsConfigResponse = null;
    GlobalAppsCustomizationResponse globalAppsCustomizationResponse = null;

    /**
     * Stays null until initLatestTicketCallNumber runs; nothing in this class reads or writes its
     * elements.
     */
    String[] latestTicketCallNumber = null;

    /**
     * Volatile, so a value written on a network thread is seen by readers on other threads without
     * locking.
     */
    private volatile boolean isGetGlobalAppsConfigSuccess = false;
    private volatile String lastUpdateTicketPanelResponse = "";

    /**
     * Synchronized so that two threads making the first call at the same time cannot each create
     * an instance.
     */
    public static synchronized WebserviceState getInstance() {
        if (instance == null) {
            instance = new WebserviceState();
        }
        return instance;
    }

    /**
     * Replaces any existing array, so earlier entries are lost; the new elements start as null,
     * and a negative size throws NegativeArraySizeException.
     */
    public void initLatestTicketCallNumber(int size) {
        latestTicketCallNumber = new String[size];
    }

    public boolean isGetGlobalAppsConfigSuccess() {
        return isGetGlobalAppsConfigSuccess;
    }

    public void setGetGlobalAppsConfigSuccess(boolean value) {
        isGetGlobalAppsConfigSuccess = value;
    }

    public String getLastUpdateTicketPanelResponse(){
        return lastUpdateTicketPanelResponse;
    }

    public void setLastUpdateTicketPanelResponse(String data){
        lastUpdateTicketPanelResponse = data;
    }

    public GlobalAppsConfigResponse getGlobalAppsConfigResponse() {
        return globalAppsConfigResponse;
    }

    public void setGlobalAppsConfigResponse(GlobalAppsConfigResponse response) {
        globalAppsConfigResponse = response;
    }

    public GlobalAppsCustomizationResponse getGlobalAppsCustomizationResponse() {
        return globalAppsCustomizationResponse;
    }

    public void setGlobalAppsCustomizationResponse(GlobalAppsCustomizationResponse response) {
        globalAppsCustomizationResponse = response;
    }

    /**
     * Returns true only if every styling step finished; any exception gives false, but changes
     * already made to views stay applied because nothing is rolled back.
     */
    public boolean initGlobalAppsCustomization(MainActivity activity) {

        boolean isSuccess = true;

        try {
            // A background image file on disk takes precedence over the background color;
            // Drawable.createFromPath returns null when the file cannot be decoded, which leaves
            // the layout with no background.
            File img = new File(ConfigManager.IMAGE_BACKGROUND_DIR);
            if (img.exists()) {
                Drawable background = Drawable.createFromPath(ConfigManager.IMAGE_BACKGROUND_DIR);
                activity.findViewById(R.id.topLevelLayout).setBackground(background);
            } else {
                // Color.parseColor throws IllegalArgumentException for strings it cannot read,
                // such as "#12345"; that exception is caught below and the method returns false.
                activity.findViewById(R.id.topLevelLayout).setBackgroundColor(Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getBackground()));
            }

            ((TextView) activity.findViewById(R.id.yourNumberField)).setText(globalAppsCustomizationResponse.getYourNumberFieldTextZh());
            ((TextView) activity.findViewById(R.id.yourNumberField_2)).setText(globalAppsCustomizationResponse.getYourNumberFieldTextEn());
            ((TextView) activity.findViewById(R.id.yourNumberField)).setTextSize(globalAppsCustomizationResponse.getYourNumberFieldSizeZh());
            ((TextView) activity.findViewById(R.id.yourNumberField_2)).setTextSize(globalAppsCustomizationResponse.getYourNumberFieldSizeEn());
            ((TextView) activity.findViewById(R.id.yourNumberField)).setTextColor(globalAppsCustomizationResponse.getYourNumberFieldFontColor());
            ((TextView) activity.findViewById(R.id.yourNumberField_2)).setTextColor(globalAppsCustomizationResponse.getYourNumberFieldFontColor());

            ((TextView) activity.findViewById(R.id.waitingNumberField)).setTextColor(Color.parseColor(globalAppsCustomizationResponse.getWaitingNumFont()));
            ((TextView) activity.findViewById(R.id.waitingNumberField)).setTextSize(globalAppsCustomizationResponse.getWaitingNumSize());

            ((TextView) activity.findViewById(R.id.termsFieldChi)).setText(globalAppsCustomizationResponse.getTermsFieldTextZh());
            ((TextView) activity.findViewById(R.id.termsFieldEng)).setText(globalAppsCustomizationResponse.getTermsFieldTextEn());
            ((TextView) activity.findViewById(R.id.termsFieldChi)).setTextSize(globalAppsCustomizationResponse.getTermsFieldSizeZh());
            ((TextView) activity.findViewById(R.id.termsFieldEng)).setTextSize(globalAppsCustomizationResponse.getTermsFieldSizeEn());
            ((TextView) activity.findViewById(R.id.termsFieldChi)).setTextColor(globalAppsCustomizationResponse.getTermsFieldFontColor());
            ((TextView) activity.findViewById(R.id.termsFieldEng)).setTextColor(globalAppsCustomizationResponse.getTermsFieldFontColor());

            ((TextView) activity.findViewById(R.id.instruction_chi)).setText(globalAppsCustomizationResponse.getInstructionsTextZh());
            ((TextView) activity.findViewById(R.id.instruction_eng)).setText(globalAppsCustomizationResponse.getInstructionsTextEn());
            ((TextView) activity.findViewById(R.id.instruction_chi)).setTextSize(globalAppsCustomizationResponse.getInstructionsSizeZh());
            ((TextView) activity.findViewById(R.id.instruction_eng)).setTextSize(globalAppsCustomizationResponse.getInstructionsSizeEn());
            ((TextView) activity.findViewById(R.id.instruction_chi)).setTextColor(globalAppsCustomizationResponse.getInstructionsFontColor());
            ((TextView) activity.findViewById(R.id.instruction_eng)).setTextColor(globalAppsCustomizationResponse.getInstructionsFontColor());

            ((TextView) activity.findViewById(R.id.overheadMessageChi)).setText(globalAppsCustomizationResponse.getSufficientModeTextZh());
            ((TextView) activity.findViewById(R.id.overheadMessageEng)).setText(globalAppsCustomizationResponse.getSufficientModeTextEn());
            ((TextView) activity.findViewById(R.id.overheadMessageChi)).setTextSize(globalAppsCustomizationResponse.getSufficientModeSizeZh());
            ((TextView) activity.findViewById(R.id.overheadMessageEng)).setTextSize(globalAppsCustomizationResponse.getSufficientModeSizeEn());
            ((TextView) activity.findViewById(R.id.overheadMessageChi)).setTextColor(Color.parseColor(globalAppsCustomizationResponse.getSufficientModeFont()));
            ((TextView) activity.findViewById(R.id.overheadMessageEng)).setTextColor(Color.parseColor(globalAppsCustomizationResponse.getSufficientModeFont()));
            // The wrapper behind the overhead message gets its own background color, separate from
            // the message font color set above.
            activity.findViewById(R.id.overheadMessageWrapper).setBackgroundColor(Color.parseColor(globalAppsCustomizationResponse.getSufficientModeBG()));

            // A vertical gradient runs from the top color to the bottom color; the same two colors
            // are reused for the telephone field further down.
            GradientDrawable peopleFieldGD = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumOfPplFieldTop()), Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumOfPplFieldBottom())});
            activity.findViewById(R.id.numberOfPeopleField).setBackground(peopleFieldGD);
            ((TextView) activity.findViewById(R.id.numberOfPeopleField)).setTextColor(Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getNumOfPplFieldFont()));

            // Digit, reset and submit buttons share one style; each call builds its own drawables,
            // so the buttons never share one drawable's state.
            setButtonColor((Button) activity.findViewById(R.id.b0));
            setButtonColor((Button) activity.findViewById(R.id.b1));
            setButtonColor((Button) activity.findViewById(R.id.b2));
            setButtonColor((Button) activity.findViewById(R.id.b3));
            setButtonColor((Button) activity.findViewById(R.id.b4));
            setButtonColor((Button) activity.findViewById(R.id.b5));
            setButtonColor((Button) activity.findViewById(R.id.b6));
            setButtonColor((Button) activity.findViewById(R.id.b7));
            setButtonColor((Button) activity.findViewById(R.id.b8));
            setButtonColor((Button) activity.findViewById(R.id.b9));
            setButtonColor((Button) activity.findViewById(R.id.breset));
            setButtonColor((Button) activity.findViewById(R.id.bsubmit));

            // The condition matches a constant against itself as a regular expression, so it
            // always holds and the telephone pad styling always runs.
            if("kabu".matches("kabu")) {
                activity.findViewById(R.id.telephone_pad_inner).setBackgroundColor(Color.parseColor(WebserviceState.getInstance().getGlobalAppsCustomizationResponse().getSubBackground()));
                ((TextView) activity.findViewById(R.id.tel_instructions_chi)).setText(globalAppsCustomizationResponse.getTelInstructionTextZh());
                ((TextView) activity.findViewById(R.id.tel_instructions_eng)).setText(globalAppsCustomizationResponse.getTelInstructionTextEn());
                ((TextView) activity.findViewById(R.id.tel_instructions_chi)).setTextSize(globalAppsCustomizationResponse.getTelInstructionSizeZh());
                ((TextView) activity.findViewById(R.id.tel_instructions_eng)).setTextSize(globalAppsCustomizationResponse.getTelInstructionSizeEn());
                ((TextView) activity.findViewById(R.id.tel_instructions_chi)).setTextColor(Color.parseColor(globalAppsCustomizationResponse.getTelInstructionFont()));
                ((TextView) activity.findViewById(R.id.tel_instructions_eng)).setTextColor(Color.parseColor(globalAppsCustomizationResponse.getTelInstructionFont()));
                // The telephone field gets the same gradient as the people field; TYPE_NULL then
                // keeps the soft keyboard from opening for it.
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor(globalAppsCustomizationResponse.getNumOfPplFieldTop()), Color.parseColor(globalAppsCustomizationResponse.getNumOfPplFieldBottom())});
                activity.findViewById(R.id.telephone_field).setBackground(gd);
                ((EditText) activity.findViewById(R.id.telephone_field)).setInputType(InputType.TYPE_NULL);
                ((EditText) activity.findViewById(R.id.telephone_field)).setTextColor(globalAppsCustomizationResponse.getInstructionsFontColor());

                // Telephone pad buttons get the same pressed, selected and default look as the
                // main keypad.
                setButtonColor((Button) activity.findViewById(R.id.tel_b0));
                setButtonColor((Button) activity.findViewById(R.id.tel_b1));
                setButtonColor((Button) activity.findViewById(R.id.tel_b2));
                setButtonColor((Button) activity.findViewById(R.id.tel_b3));
                setButtonColor((Button) activity.findViewById(R.id.tel_b4));
                setButtonColor((Button) activity.findViewById(R.id.tel_b5));
                setButtonColor((Button) activity.findViewById(R.id.tel_b6));
                setButtonColor((Button) activity.findViewById(R.id.tel_b7));
                setButtonColor((Button) activity.findViewById(R.id.tel_b8));
                setButtonColor((Button) activity.findViewById(R.id.tel_b9));
                setButtonColor((Button) activity.findViewById(R.id.tel_backspace));
                setButtonColor((Button) activity.findViewById(R.id.tel_bsubmit));
                setButtonColor((Button) activity.findViewById(R.id.tel_back));
                setButtonColor((Button) activity.findViewById(R.id.tel_skip));
                setButtonColor((Button) activity.findViewById(R.id.tel_breset));

                // These two calls pass the activity so that setButtonColor can show the currently
                // chosen language button as selected.
                setButtonColor((Button) activity.findViewById(R.id.ivrs_lang_yue), activity);
                setButtonColor((Button) activity.findViewById(R.id.ivrs_lang_eng), activity);
            }
        } catch (Exception e) {
            // Besides parse failures, this also catches a ClassCastException when a view is not of
            // the cast type, and a NullPointerException when an id is missing from the current
            // layout or the response is null.
            Logger.e(e,"throwable");
            Log.d("InitGlobalAppsDynamic", "InitGlobalAppsDynamic failed");
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Passing null skips the language check, so the button always gets the normal state list.
     */
    public void setButtonColor(Button button) {
        setButtonColor(button, null);
    }

    public void setButtonColor(Button button, MainActivity activity) {

        // A StateListDrawable uses the first state that matches, so the pressed and selected
        // entries must come before the wildcard default. For example, a pressed button shows
        // selectedSd, while an idle one falls through to the gradient.
        StateListDrawable sld = new StateListDrawable();

        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor(globalAppsCustomizationResponse.getNumberButtonTop()), Color.parseColor(globalAppsCustomizationResponse.getNumberButtonBottom())});
        // A single flat rectangle serves both the pressed and selected states, and it is also set
        // directly as the background of a selected language button.
        ShapeDrawable selectedSd = new ShapeDrawable( new RectShape() );
        selectedSd.getPaint().setColor(Color.parseColor(globalAppsCustomizationResponse.getButtonSelectedBG()));

        sld.addState(new int[] {android.R.attr.state_pressed}, selectedSd);
        sld.addState(new int[] {android.R.attr.state_selected}, selectedSd);
        sld.addState(StateSet.WILD_CARD, gd);

        // Stays empty when no activity is given, and an empty string matches neither "1" nor "2"
        // below.
        String selectedIVRS = "";
        if (activity != null) {
            try {
                // getDeclaredField looks only at fields declared on the runtime class itself, not
                // on inherited classes. If the activity is a subclass of MainActivity, the lookup
                // throws and selectedIVRS stays empty.
                activity.getClass().getDeclaredField("ivrsCode");
                // If ivrsCode is null, the matches call below throws a NullPointerException for
                // the two language buttons. That exception reaches initGlobalAppsCustomization's
                // catch.
                selectedIVRS = activity.ivrsCode;
            } catch (NoSuchFieldException e) {
                selectedIVRS = "";
            }
        }

        // String.matches needs the whole string to match, so only exactly "1" selects the
        // Cantonese button and only exactly "2" selects the English one. For example, ivrsCode "1"
        // marks ivrs_lang_yue as selected and leaves ivrs_lang_eng normal, while "12" selects
        // neither.
        if ((button.getId() == R.id.ivrs_lang_yue && selectedIVRS.matches("1")) ||
                (button.getId() == R.id.ivrs_lang_eng && selectedIVRS.matches("2"))) {
            // A selected language button gets only the flat rectangle and a fixed font color, so
            // its look does not change when pressed.
            button.setBackground(selectedSd);
            button.setTextColor(Color.parseColor(globalAppsCustomizationResponse.getButtonSelectedFont()));
        } else {
            button.setBackground(sld);
            // The ColorStateList also uses the first matching state: pressed or focused gives the
            // selected font color, and the empty state set at the end gives the normal button font
            // color.
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_pressed},
                            new int[]{android.R.attr.state_focused},
                            new int[]{}
                    },
                    new int[]{
                            Color.parseColor(globalAppsCustomizationResponse.getButtonSelectedFont()),
                            Color.parseColor(globalAppsCustomizationResponse.getButtonSelectedFont()),
                            Color.parseColor(globalAppsCustomizationResponse.getNumberButtonFont())
                    }
            );
            button.setTextColor(colorStateList);
        }
    }
}
