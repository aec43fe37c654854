/*
 * An activity that shows a message and an editable number, both taken from the launching Intent's
 * extras, and returns the entered value as a double. Callers set STR_MESSAGE and
 * STR_INITIAL_VALUE, then read STR_RES_VALUE from the result Intent when the result is RESULT_OK.
 * onButtonClick sets the result and always finishes the activity.
 */
package com.valvotec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class UtilGetNumericValueActivity extends Activity
{

    public static final String STR_MESSAGE = "msg";
    public static final String STR_INITIAL_VALUE = "iv";
    public static final String STR_RES_VALUE = "v";
    private EditText _editor;
    private Button _ok, _cancel;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.util_get_numeric_value);
        Intent intent = getIntent();
        // Without the extra the value is 0, which the editor shows as "0.0"; likewise 5 is shown
        // as "5.0".
        Double initial_value = intent.getDoubleExtra(STR_INITIAL_VALUE, 0);
        _editor = (EditText) findViewById(R.id.editTextValue);
        if (_editor != null)
        {
            _editor.setText(initial_value.toString());
        }
        TextView msg_view = (TextView) findViewById(R.id.textViewMsg);
        if (msg_view != null)
        {
            String msg = intent.getStringExtra(STR_MESSAGE);
            msg_view.setText(msg);
        }
        _ok = (Button) findViewById(R.id.buttonOK);
        _cancel = (Button) findViewById(R.id.buttonCancel);
    }

    /**
     * Compares the clicked view with the saved OK and Cancel buttons; any other view sets no
     * result but still finishes.
     */
    public void onButtonClick(View view)
    {
        try
        {
            if (view == _ok)
            {
                String txt = _editor.getText().toString();
                // Text such as "abc" or an empty field makes parseDouble throw, and the catch
                // below turns that into RESULT_CANCELED.
                double val = Double.parseDouble(txt);
                Intent intent = new Intent();
                intent.putExtra(STR_RES_VALUE, val);
                setResult(RESULT_OK, intent);
            }
            else if (view == _cancel)
            {
                setResult(RESULT_CANCELED);
            }
        } catch (Exception e)
        {
            setResult(RESULT_CANCELED);
        }
        // Runs on every path, so one click always closes the activity.
        finish();
    }
}
