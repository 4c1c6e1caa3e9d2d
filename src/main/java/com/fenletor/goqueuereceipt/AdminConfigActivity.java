/*
 * Admin settings screen that copies the current values from the shared ConfigManager into edit
 * fields, writes them back when Save is pressed, and returns to the start-up screen on Exit. The
 * values are read once in init. The click listeners capture the final field references, so Save
 * stores whatever the fields hold at the moment of the click.
 */
package com.fenletor.goqueuereceipt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fenletor.goqueuereceipt.model.Utils;
import com.fenletor.goqueuereceipt.webservice.ConfigManager;

public class AdminConfigActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.setCombinedBarVisibility(false);//Hide navigation bar
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, because Android rejects
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_admin_config);

        init();
    }

    /**
     * Must run after setContentView, since findViewById only finds views from the inflated layout
     * and would return null before it.
     */
    public void init()
    {
        final ConfigManager cm = ConfigManager.getInstance(this);
        final EditText maxNumberOfPeopleField = (EditText)findViewById(R.id.maxNumberOfPeopleField);
        final EditText maxNumberOfPeopleAlertMsgField = (EditText)findViewById(R.id.maxNumberOfPeopleErrorMsgField);
        final EditText receiptAlertNumberOfPeopleField = (EditText)findViewById(R.id.receiptAlertForNumberOfPeopleField);
        final EditText receiptAlertManyPeopleAlertMsgField = (EditText)findViewById(R.id.receiptAlertForManyPeopleErrorMsgField);
        final EditText printerIpAddressField = (EditText)findViewById(R.id.printerIpAddressField);
        final EditText webserviceIpAddressField = (EditText)findViewById(R.id.webserviceIpAddressField);
        final EditText shopIdField = (EditText)findViewById(R.id.shopIdField);
        final EditText shopCodeField = (EditText)findViewById(R.id.shopCodeField);

        // Numeric settings are turned into text by concatenating with an empty string, so a stored
        // 5 shows as "5".
        maxNumberOfPeopleField.setText(""+cm.getMaxNumOfPeople());
        maxNumberOfPeopleAlertMsgField.setText(cm.getMaxNumberOfPeopleAlertMsg());
        receiptAlertNumberOfPeopleField.setText(""+cm.getReceiptAlertNumOfPeople());
        receiptAlertManyPeopleAlertMsgField.setText(cm.getReceiptAlertNumOfPeopleMsg());
        printerIpAddressField.setText(cm.getPrinterIp());
        webserviceIpAddressField.setText(cm.getURL());
        shopIdField.setText(cm.getShopId());
        shopCodeField.setText(cm.getShopCode());

        Button saveConfigBtn = (Button)findViewById(R.id.saveConfigBtn);
        saveConfigBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The two count fields are saved only when non-empty, so clearing one keeps the
                // previously stored count. The message, printer, webservice and shop fields are
                // saved even when empty.
                if(maxNumberOfPeopleField.getText().length()>0)
                    cm.saveMaxNumOfPeople(maxNumberOfPeopleField.getText().toString());
                cm.saveMaxNumberOfPeopleAlertMsg(maxNumberOfPeopleAlertMsgField.getText().toString());
                if(receiptAlertNumberOfPeopleField.getText().length()>0)
                    cm.saveReceiptAlertNumOfPeople(receiptAlertNumberOfPeopleField.getText().toString());
                cm.saveReceiptAlertNumOfPeopleMsg(receiptAlertManyPeopleAlertMsgField.getText().toString());
                cm.savePrinterIp(printerIpAddressField.getText().toString());
                cm.saveURL(webserviceIpAddressField.getText().toString());
                cm.saveShopId(shopIdField.getText().toString());
                cm.saveShopCode(shopCodeField.getText().toString());
                // The toast appears after every save call above has returned.
                Toast.makeText(AdminConfigActivity.this, "Setting Saved...", Toast.LENGTH_LONG).show();
            }
        });

        Button exitConfigBtn = (Button)findViewById(R.id.exitConfigBtn);
        exitConfigBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent= new Intent(AdminConfigActivity.this, StartUpActivity.class);
                // With CLEAR_TOP, if StartUpActivity is already in the task, the activities above
                // it are removed and it is brought forward rather than stacked again.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                AdminConfigActivity.this.finish();
                AdminConfigActivity.this.startActivity(intent);
            }
        });
    }

}
