/*
 * Lets the user pick a colour for one string preference, whose key comes in the SETTING_KEY extra.
 * onCreate loads the stored value, or a default, into the colour wheel, which is linked to
 * saturation/value and opacity bars. Every picker change writes its hex into the text field, while
 * the preset spinner and the hex button push colours back into the picker. Save stores the
 * picker's colour under the same key and closes; cancel closes without storing.
 */
package pl.dorvirel.barometr.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Locale;

import pl.dorvirel.barometr.R;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;

public class ColorPickerActivity extends Activity implements ColorPicker.OnColorChangedListener,
        AdapterView.OnItemSelectedListener, View.OnClickListener {

    /**
     * The intent extra key that names the preference to edit.
     */
    public final static String SETTING_KEY = "setting_key";
    private ColorPicker picker;
    private SVBar svBar;
    private OpacityBar opacityBar;
    private Locale locale;
    private Button buttonCancel, buttonHex, buttonSave;
    private EditText editTextHex;
    private Spinner spinner;
    private SharedPreferences sharedPref;
    private String key;
    /**
     * Preset values, matched index by index with the default_colors names shown in the spinner.
     */
    private String[] colors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_picker);
        locale = Locale.getDefault();
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        key = getIntent().getStringExtra(SETTING_KEY);
        String stringColor = sharedPref.getString(key, "#0099cc");

        colors = getResources().getStringArray(R.array.default_colors_values);

        picker = (ColorPicker) findViewById(R.id.picker);
        svBar = (SVBar) findViewById(R.id.svbar);
        opacityBar = (OpacityBar) findViewById(R.id.opacitybar);
        buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonHex = (Button) findViewById(R.id.buttonHex);
        buttonSave = (Button) findViewById(R.id.buttonSave);
        editTextHex = (EditText) findViewById(R.id.editTextHex);
        spinner = (Spinner) findViewById(R.id.spinner1);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.default_colors,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);

        picker.addSVBar(svBar);
        picker.addOpacityBar(opacityBar);
        picker.setOnColorChangedListener(this);
        try {
            // parseColor takes #RRGGBB or #AARRGGBB. The old centre keeps the stored colour for
            // comparison while setColor moves the current one. A value parseColor rejects is only
            // logged, and the picker keeps its own starting colour.
            picker.setOldCenterColor(Color.parseColor(stringColor));
            picker.setColor(Color.parseColor(stringColor));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        buttonCancel.setOnClickListener(this);
        buttonHex.setOnClickListener(this);
        buttonSave.setOnClickListener(this);

    }

    @Override
    public void onColorChanged(int color) {
        // All eight ARGB digits, e.g. 0x0A0B0C0D shows as "#0A0B0C0D".
        editTextHex.setText(String.format(locale, "#%08X", color));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is skipped, so the first spinner entry picks nothing. This also stops the
        // initial selection event from overwriting the loaded colour.
        if (position != 0) {
            picker.setColor(Color.parseColor(colors[position]));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonHex:
                try {
                    // Typed text goes through the same parser; bad input shows a toast and leaves
                    // the picker unchanged.
                    picker.setColor(Color.parseColor(editTextHex.getText().toString()));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.invalid_hex_string, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.buttonSave:
                // The colour is saved in lowercase with alpha, such as "#ff0099cc", which
                // parseColor reads back next time. commit writes synchronously before finishing.
                sharedPref.edit().putString(key, String.format(locale, "#%08x", picker.getColor())).commit();
            // There is no break above, so saving also falls through to finish.
            case R.id.buttonCancel:
                finish();
                break;
        }
    }
}
