/*
 * Shows a troubleshooting page whose single button opens the system application settings screen,
 * and shows a "could not find setting" toast if no activity can be started.
 */
package app.troubleshoot;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import syvovex.autoresponderforig.R;

public class NotificationSettingsFragment extends Fragment {

    public static NotificationSettingsFragment newInstance() {
        return new NotificationSettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_not_working_3, container, false);

        inflate.findViewById(R.id.notification_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // This opens the general application settings list, not this app's own details
                    // screen.
                    startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
                } catch (Exception e) {
                    Toast.makeText(getContext(), getResources().getString(R.string.could_not_find_setting), Toast.LENGTH_SHORT).show();
                }
            }
        });

        return inflate;
    }

}
