/*
 * Shows four checkboxes that display the current x, y, z and |V| values and toggle the matching
 * graph lines in MainActivity. Their checked state is kept as a 4-bit mask: x = 1, y = 2, z = 4,
 * |V| = 8. The mask is loaded in onCreate, applied to the boxes in onCreateView, rebuilt on each
 * click and sent to MainActivity, sent again in onStart, and saved in onDestroy. The instance is
 * retained, so the mask survives configuration changes while the views are recreated.
 */
package taldenex.eu.accelerometer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.milanor.vibration.monitoring.R;

import java.text.DecimalFormat;

/**
 * Fragment containing controls with description of measured values and labels
 */
public class LabelsFragment extends Fragment implements View.OnClickListener {
    private CheckBox xLabel;
    private CheckBox yLabel;
    private CheckBox zLabel;
    private CheckBox vLabel;
    /**
     * Bit mask of checked boxes, as laid out in the masks below.
     */
    private Integer checkBoxStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // 15 sets all four bits, so every line is visible when nothing has been saved.
        checkBoxStatus = 15;
        checkBoxStatus = sharedPreferences.getInt("checkBoxStatus", checkBoxStatus);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_labels, container, false);

        xLabel = (CheckBox) v.findViewById(R.id.x_checkbox);
        yLabel = (CheckBox) v.findViewById(R.id.y_checkbox);
        zLabel = (CheckBox) v.findViewById(R.id.z_checkbox);
        vLabel = (CheckBox) v.findViewById(R.id.v_checkbox);

        xLabel.setOnClickListener(this);
        yLabel.setOnClickListener(this);
        zLabel.setOnClickListener(this);
        vLabel.setOnClickListener(this);

        // Example: a mask of 5 (1 + 4) checks x and z and leaves y and |V| unchecked.
        xLabel.setChecked((checkBoxStatus & 0x1) != 0);
        yLabel.setChecked((checkBoxStatus & 0x2) != 0);
        zLabel.setChecked((checkBoxStatus & 0x4) != 0);
        vLabel.setChecked((checkBoxStatus & 0x8) != 0);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hands this fragment to MainActivity only when the host is MainActivity.
        if (context instanceof MainActivity)
            ((MainActivity) context).setLabelsFragment(this);
    }

    @Override
    public void onClick(View view) {
        // The whole mask is rebuilt from all four boxes rather than flipping the clicked bit, so
        // it always matches the boxes; x and |V| checked gives 1 | 8 = 9.
        int l = 0;
        if (xLabel.isChecked()) {
            l |= 0x1;
        }
        if (yLabel.isChecked()) {
            l |= 0x2;
        }
        if (zLabel.isChecked()) {
            l |= 0x4;
        }
        if (vLabel.isChecked()) {
            l |= 0x8;
        }

        checkBoxStatus = l;

        // Assumes the host is MainActivity; any other host makes this cast throw
        // ClassCastException.
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.lineVisibilityChanged(checkBoxStatus);
    }

    /**
     * Needs onCreateView to have run first, since the labels are assigned there. "#0.00" keeps two
     * decimals and at least one integer digit, so 0.5 shows as "0.50".
     */
    public void setValues(float x, float y, float z, float v) {
        DecimalFormat valueFormat = new DecimalFormat("#0.00");

        xLabel.setText("x:" + valueFormat.format(x));
        yLabel.setText("y:" + valueFormat.format(y));
        zLabel.setText("z:" + valueFormat.format(z));
        vLabel.setText("|V|=" + valueFormat.format(v));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reapply line visibility on the graph
        MainActivity mainActivity = (MainActivity) getActivity();
        // Reapplies visibility after the views are rebuilt, so the graph matches the restored
        // checkboxes.
        mainActivity.lineVisibilityChanged(checkBoxStatus);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Because the instance is retained, this runs when the fragment is really destroyed, not
        // on rotation; apply writes the mask in the background.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("checkBoxStatus", checkBoxStatus);
        editor.apply();
    }
}
