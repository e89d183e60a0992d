/*
 * Settings screen for WebRTC audio processing. On/off toggles cover AGC, echo cancellation, noise
 * suppression, the high-pass filter and the receive-side AGC and NS, and spinners choose the EC,
 * AECM, NS and AGC modes for both directions. Each control starts from the current MediaSettings
 * values. Each change is written synchronously to the default SharedPreferences and applied to
 * MediaSettings right away. Spinner positions map one-to-one to enum ordinals: the selection is
 * set from ordinal() and read back through values()[pos]. This mapping only holds while each
 * string array keeps the same order and length as its enum.
 */
package com.ixlevan.android.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.ixlevan.android.logs.ActivityDismissLog;
import com.ixlevan.webrtc.DigitalSoundProcessing;
import com.ixlevan.wtl.client.media.MediaSettings;
import com.ringcentralapp.android.R;

public class ConfigWebRTCAudioProcessing extends SwipeBackActivity implements AdapterView.OnItemSelectedListener {
	/**
	 * Container for the AECM mode spinner. It is shown only while the EC mode spinner selects
	 * AECM.
	 */
	View aecmModeBox;
	Spinner aecmMode;
	Spinner ecMode;
	Spinner nsMode;
	Spinner nsRxMode;
	Spinner agcMode;
	Spinner agcRxMode;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	        setContentView(R.layout.config_webrtc_audio_processing_activity);

	        aecmMode = (Spinner)findViewById(R.id.config_screen_webrtc_aecm_mode);
	        ecMode = (Spinner)findViewById(R.id.config_screen_webrtc_ec_mode);
	        nsMode = (Spinner)findViewById(R.id.config_screen_webrtc_ns_mode);
	        nsRxMode = (Spinner) findViewById(R.id.config_screen_webrtc_rx_ns_mode);
	        agcMode = (Spinner)findViewById(R.id.config_screen_webrtc_agc_mode);
	        agcRxMode = (Spinner)findViewById(R.id.config_screen_webrtc_rx_agc_mode);
	        aecmModeBox = findViewById(R.id.config_screen_webrtc_aecm_mode_box);
	        
	        // Each toggle row is a layout with a toggle_name label and a toggle button. It is
	        // found by its row id first and then by the child id.
	        TextView text = (TextView)findViewById(R.id.config_screen_webrtc_ap_agc).findViewById(R.id.toggle_name);
	        text.setText(R.string.config_screen_configure_webrtc_agc_label);
	                
	        ((ToggleButton)findViewById(R.id.config_screen_webrtc_ap_agc).findViewById(R.id.toggle)).setChecked(MediaSettings.isAgcEnabled());
	        findViewById(R.id.config_screen_webrtc_ap_agc).findViewById(R.id.toggle).setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	                        // The click has already flipped the button, so isChecked gives the new
	                        // value.
	                        boolean checked = ((ToggleButton)findViewById(R.id.config_screen_webrtc_ap_agc).findViewById(R.id.toggle)).isChecked();
	                        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(ConfigWebRTCAudioProcessing.this).edit();
	                        e.putBoolean("wtl_digital_sound_processing_agc", checked);
	                        // commit writes synchronously on the UI thread, so the value is stored
	                        // before MediaSettings is updated.
	                        e.commit();
	                        // setSettings takes the AECM, NS and AGC flags in that order.
	                        // Re-reading the current values of the other two changes only AGC.
	                        MediaSettings.setSettings(MediaSettings.isAecmEnabled(), MediaSettings.isNsEnabled(), checked);	                
	        }
	        });        

	        
	        text = (TextView)findViewById(R.id.config_screen_webrtc_ap_ec).findViewById(R.id.toggle_name);
	        text.setText(R.string.config_screen_configure_webrtc_ec_label);
	        ((ToggleButton)findViewById(R.id.config_screen_webrtc_ap_ec).findViewById(R.id.toggle)).setChecked(MediaSettings.isAecmEnabled());
	        findViewById(R.id.config_screen_webrtc_ap_ec).findViewById(R.id.toggle).setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	                        boolean checked = ((ToggleButton)findViewById(R.id.config_screen_webrtc_ap_ec).findViewById(R.id.toggle)).isChecked();
	                        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(ConfigWebRTCAudioProcessing.this).edit();
	                        e.putBoolean("wtl_digital_sound_processing_aecm", checked);
	                        e.commit();
	                        // Passes the new value in the AECM slot and keeps the current NS and
	                        // AGC values.
	                        MediaSettings.setSettings(checked, MediaSettings.isNsEnabled(), MediaSettings.isAgcEnabled());	                
	        }
	        });        

	        text = (TextView)findViewById(R.id.config_screen_webrtc_ap_ec).findViewById(R.id.toggle_name);
	        text.setText(R.string.config_screen_configure_webrtc_ec_label);
	        ((ToggleButton)findViewById(R.id.config_screen_webrtc_ap_ec).findViewById(R.id.toggle)).setChecked(MediaSettings.isAecmEnabled());
	        findViewById(R.id.config_screen_webrtc_ap_ec).findViewById(R.id.toggle).setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	                boolean checked = ((ToggleButton)findViewById(R.id.config_screen_webrtc_ap_ec).findViewById(R.id.toggle)).isChecked();
	                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(ConfigWebRTCAudioProcessing.this).edit();
	                e.putBoolean("wtl_digital_sound_processing_aecm", checked);
	                e.commit();
	                MediaSettings.setSettings(checked, MediaSettings.isNsEnabled(), MediaSettings.isAgcEnabled());	                
	        }
	        });     	        
	        
	        text = (TextView)findViewById(R.id.config_screen_webrtc_ap_ns).findViewById(R.id.toggle_name);
	        text.setText(R.string.config_screen_configure_webrtc_ns_label);
	        ((ToggleButton)findViewById(R.id.config_screen_webrtc_ap_ns).findViewById(R.id.toggle)).setChecked(MediaSettings.isNsEnabled());
	        findViewById(R.id.config_screen_webrtc_ap_ns).findViewById(R.id.toggle).setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                        boolean checked = ((ToggleButton)findViewById(R.id.config_screen_webrtc_ap_ns).findViewById(R.id.toggle)).isChecked();
	                        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(ConfigWebRTCAudioProcessing.this).edit();
	                        e.putBoolean("wtl_digital_sound_processing_ns", checked);
	                        e.commit();
	                        // Changes only the NS slot, the middle argument.
	                        MediaSettings.setSettings(MediaSettings.isAecmEnabled(), checked, MediaSettings.isAgcEnabled());
	                }
	        });
	        
	        text = (TextView)findViewById(R.id.config_screen_webrtc_ap_highpass).findViewById(R.id.toggle_name);
	        text.setText(R.string.config_screen_configure_webrtc_highpass_filter_label);
	        ((ToggleButton)findViewById(R.id.config_screen_webrtc_ap_highpass).findViewById(R.id.toggle)).setChecked(MediaSettings.isHighpassFilter());
	        findViewById(R.id.config_screen_webrtc_ap_highpass).findViewById(R.id.toggle).setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
                        boolean checked = ((ToggleButton)findViewById(R.id.config_screen_webrtc_ap_highpass).findViewById(R.id.toggle)).isChecked();
	                        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(ConfigWebRTCAudioProcessing.this).edit();
	                        e.putBoolean("wtl_digital_sound_processing_hightpass_filter", checked);
	                        e.commit();                        
                        // The high-pass filter has its own setter and does not go through
                        // setSettings.
                        MediaSettings.setHighpassFilter(checked);
	            }
	        });
	        
	        text = (TextView)findViewById(R.id.config_screen_webrtc_ap_rx_agc).findViewById(R.id.toggle_name);
	        text.setText(R.string.config_screen_configure_webrtc_rx_agc_label);
	        ((ToggleButton)findViewById(R.id.config_screen_webrtc_ap_rx_agc).findViewById(R.id.toggle)).setChecked(MediaSettings.isAgcRxEnabled());
	        findViewById(R.id.config_screen_webrtc_ap_rx_agc).findViewById(R.id.toggle).setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                        boolean checked = ((ToggleButton)findViewById(R.id.config_screen_webrtc_ap_rx_agc).findViewById(R.id.toggle)).isChecked();
	                        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(ConfigWebRTCAudioProcessing.this).edit();
	                        e.putBoolean("wtl_digital_sound_processing_agc_rx", checked);
	                        e.commit();                        
	                        // setSettingsRx takes the receive NS and AGC flags in that order. Here
	                        // the AGC value changes and the stored NS value is kept.
	                        MediaSettings.setSettingsRx(MediaSettings.isNsRxEnabled(), checked);
	                }
	        });
	        
	        text = (TextView)findViewById(R.id.config_screen_webrtc_ap_rx_ns).findViewById(R.id.toggle_name);
	        text.setText(R.string.config_screen_configure_webrtc_rx_ns_label);
	        ((ToggleButton)findViewById(R.id.config_screen_webrtc_ap_rx_ns).findViewById(R.id.toggle)).setChecked(MediaSettings.isNsRxEnabled());
	        findViewById(R.id.config_screen_webrtc_ap_rx_ns).findViewById(R.id.toggle).setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                        boolean checked = ((ToggleButton)findViewById(R.id.config_screen_webrtc_ap_rx_ns).findViewById(R.id.toggle)).isChecked();
	                        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(ConfigWebRTCAudioProcessing.this).edit();
	                        e.putBoolean("wtl_digital_sound_processing_ns_rx", checked);
	                        e.commit();                        
	                        // The receive NS value changes, and the current receive AGC value is
	                        // passed through unchanged.
	                        MediaSettings.setSettingsRx(checked, MediaSettings.isAgcRxEnabled());
	                }
	        });
	        
	        
	        // prepare aecm mode
	        ArrayAdapter<CharSequence> aecmAdapter = ArrayAdapter.createFromResource(
	                        this, R.array.config_screen_configure_webrtc_aecm_mode, android.R.layout.simple_spinner_item);
	        aecmAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        aecmMode.setAdapter(aecmAdapter);
	        // If the string array were shorter than the enum, a stored ordinal beyond its end
	        // would not map to a spinner row.
	        aecmMode.setSelection(MediaSettings.getAecmMode().ordinal());
	        
	        // prepare EC mode
	        aecmAdapter = ArrayAdapter.createFromResource(
	                this, R.array.config_screen_configure_webrtc_ec_mode, android.R.layout.simple_spinner_item);
	        aecmAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        ecMode.setAdapter(aecmAdapter);
	        ecMode.setSelection(MediaSettings.getEcMode().ordinal());

	        
	        // prepare ns mode
	        ArrayAdapter<CharSequence> aecmAdapterNs = ArrayAdapter.createFromResource(
	                        this, R.array.config_screen_configure_webrtc_ns_mode, android.R.layout.simple_spinner_item);
	        aecmAdapterNs.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        nsMode.setAdapter(aecmAdapterNs);
	        nsMode.setSelection(MediaSettings.getNsMode().ordinal());
	        
	        // prepare agc mode
	        ArrayAdapter<CharSequence> aecmAdapterAgc = ArrayAdapter.createFromResource(
	        this, R.array.config_screen_configure_webrtc_agc_mode, android.R.layout.simple_spinner_item);
	        aecmAdapterAgc.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        agcMode.setAdapter(aecmAdapterAgc);
	        agcMode.setSelection(MediaSettings.getAgcMode().ordinal());
	        
	        // prepare ns rx mode
	        aecmAdapterNs = ArrayAdapter.createFromResource(this, R.array.config_screen_configure_webrtc_ns_mode, 
	                android.R.layout.simple_spinner_item);
	        aecmAdapterNs.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        nsRxMode.setAdapter(aecmAdapterNs);
	        nsRxMode.setSelection(MediaSettings.getNsRxMode().ordinal());
	        
	        // prepare agc rx mode
	        aecmAdapterAgc = ArrayAdapter.createFromResource(this, R.array.config_screen_configure_webrtc_agc_mode, 
	                android.R.layout.simple_spinner_item);
	        aecmAdapterAgc.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        agcRxMode.setAdapter(aecmAdapterAgc);
	        agcRxMode.setSelection(MediaSettings.getAgcRxMode().ordinal());
	                
	        // Listeners are attached only after every selection is set, so the setSelection calls
	        // above do not reach onItemSelected directly. A selection the Spinner reports
	        // afterwards stores the value it already holds.
	        aecmMode.setOnItemSelectedListener(this);
	        nsMode.setOnItemSelectedListener(this);
	        agcMode.setOnItemSelectedListener(this);
	        nsRxMode.setOnItemSelectedListener(this);
	        agcRxMode.setOnItemSelectedListener(this);
	        ecMode.setOnItemSelectedListener(this);
	}

    /**
     * One listener serves all six spinners and tells them apart by the spinner's view id. For
     * example, picking row 2 in the NS spinner applies NsModes.values()[2] and stores the integer
     * 2.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        
        // One editor serves every branch. It is committed even when the id matches no case, which
        // writes nothing new.
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
        
        switch (parent.getId()){
        case R.id.config_screen_webrtc_agc_mode:
            MediaSettings.setAgcMode(DigitalSoundProcessing.AgcModes.values()[pos]);
            e.putInt("wtl_digital_sound_processing_agc_mode", pos);
            break;
        case R.id.config_screen_webrtc_ns_mode:
            MediaSettings.setNsMode(DigitalSoundProcessing.NsModes.values()[pos]);
            e.putInt("wtl_digital_sound_processing_ns_mode", pos);
            break;
        case R.id.config_screen_webrtc_ec_mode:
            // AECM settings are shown only for the AECM echo mode. The box's visibility changes
            // only through this branch, as the EC spinner's selection changes.
            if(DigitalSoundProcessing.EcModes.values()[pos] == DigitalSoundProcessing.EcModes.AECM) {
                aecmModeBox.setVisibility(View.VISIBLE);
            } else {
                aecmModeBox.setVisibility(View.GONE);
            }
            MediaSettings.setEcMode(DigitalSoundProcessing.EcModes.values()[pos]);
            e.putInt("wtl_digital_sound_processing_ec_mode", pos);
            break;
        case R.id.config_screen_webrtc_aecm_mode:
            // Stored only as a position. Reading it back relies on the AECM array and the
            // AecmModes enum keeping the same order.
            MediaSettings.setAecmMode(DigitalSoundProcessing.AecmModes.values()[pos]);
            e.putInt("wtl_digital_sound_processing_aecm_mode", pos);
            break;
        case R.id.config_screen_webrtc_rx_agc_mode:
            MediaSettings.setAgcRxMode(DigitalSoundProcessing.AgcModes.values()[pos]);
            e.putInt("wtl_digital_sound_processing_agc_rx_mode", pos);
            break;
        case R.id.config_screen_webrtc_rx_ns_mode:
            MediaSettings.setNsRxMode(DigitalSoundProcessing.NsModes.values()[pos]);
            e.putInt("wtl_digital_sound_processing_ns_rx_mode", pos);
            break;
        default:
            break;
        }        
        e.commit();
    }

    /**
     * Clearing the selection leaves the settings and stored values as they are.
     */
    public void onNothingSelected(AdapterView<?> parent) {
    }        

    @Override
    public void onBackPressed() {
        // Records the hardware-back dismissal before the default back handling closes the screen.
        addFinishFlurryEvent(ActivityDismissLog.ActionType.HARDWARE_BACK);
    	super.onBackPressed();
    }    
}
