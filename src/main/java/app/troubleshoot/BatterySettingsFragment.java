/*
 * Shows a troubleshooting page with three buttons that open battery and app settings screens. A
 * device-specific battery intent from ConditionChecks is fetched once per view; when it is null,
 * its card is hidden. Each button catches any failure to start an activity and shows a "could not
 * find setting" toast instead.
 */
package app.troubleshoot;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import syvovex.autoresponderforig.R;
import utils.ConditionChecks;

public class BatterySettingsFragment extends Fragment {

    public static BatterySettingsFragment newInstance() {
        return new BatterySettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        final View inflate = layoutInflater.inflate(R.layout.fragment_not_working_2, viewGroup, false);

        // A null result hides the device-specific card and its marker, but the click listener
        // below is still attached to battery_settings3.
        final Intent batteryIntent = ConditionChecks.getBatterySettingsIntent(getContext());
        if (batteryIntent == null) {
            inflate.findViewById(R.id.battery_settings_card3).setVisibility(View.GONE);
            inflate.findViewById(R.id.plus3).setVisibility(View.GONE);
        }

        inflate.findViewById(R.id.battery_settings3).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // Any exception from startActivity, including one caused by the intent
                        // being unusable, ends in the toast.
                        try {
                            startActivity(batteryIntent);
                        } catch (Exception ignored) {
                            Toast.makeText(getContext(), getResources().getString(R.string.could_not_find_setting), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        // Tries the system battery-optimization list first, then falls back to the device-specific
        // intent, and shows the toast only if both fail.
        inflate.findViewById(R.id.battery_settings).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    startActivity(new Intent().setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                } catch (Exception ignored) {
                    try {
                        startActivity(batteryIntent);
                    } catch (Exception ignored2) {
                        Toast.makeText(getContext(), getResources().getString(R.string.could_not_find_setting), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        inflate.findViewById(R.id.battery_settings2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    // Opens this app's own details screen by building a package: URI from the
                    // running package name.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", inflate.getContext().getPackageName(), null));
                    startActivity(intent);
                } catch (Exception ignored) {
                    Toast.makeText(getContext(), getResources().getString(R.string.could_not_find_setting), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return inflate;
    }
}
