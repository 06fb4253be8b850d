package syvovex.autoresponderforig;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.zentazo.ig.auth.AccountHelper;
import com.zentazo.ig.auth.AuthGate;
import com.zentazo.ig.auth.LicenseActivateAty;
import com.zentazo.ig.auth.NavHeaderHelper;
import com.zentazo.ig.utils.LicenseApiClient;
import com.zentazo.ig.utils.MeApiClient;
import com.zentazo.ig.utils.Paywall;

/**
 * The start: a signed-out user goes to the sign-in screen; a signed-in one sees the account header.
 */
public class MainActivity extends AppCompatActivity {

    public static final String EXTRA_SHOW_PURCHASE_DIALOG = "show_purchase_dialog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AuthGate.checkAndRedirect(this)) {
            return;
        }
        setContentView(R.layout.activity_main);
        NavHeaderHelper.populate(this);
        LicenseApiClient.heartbeatAsync(this);
        if (getIntent().getBooleanExtra(EXTRA_SHOW_PURCHASE_DIALOG, false)) {
            Paywall.show(this, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MeApiClient.refreshAsync(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_account) {
            AccountHelper.openAccount(this);
        } else if (id == R.id.action_activate_pro) {
            startActivity(new Intent(this, LicenseActivateAty.class));
        } else if (id == R.id.action_plans) {
            Paywall.show(this, null);
        } else if (id == R.id.action_sign_out) {
            NavHeaderHelper.logout(this);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
