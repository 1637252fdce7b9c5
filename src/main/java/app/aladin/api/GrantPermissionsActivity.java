/*
 * Gets VPN consent, then hands the profile's UUID to OpenVpnService under the same extra key, so
 * the service can look the profile up.
 */
package app.aladin.api;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import app.aladin.core.OpenVpnService;

/**
 * Asks the user to let the app run a VPN, then starts the service for the profile whose UUID
 * the intent carries.
 */
public class GrantPermissionsActivity extends Activity {
    private String mUUID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUUID = getIntent().getStringExtra(getPackageName() + ".UUID");
        Intent prepare = VpnService.prepare(this);
        // prepare() returns null when consent was already given, so the result step runs at once
        // with RESULT_OK.
        if (prepare == null) {
            onActivityResult(0, RESULT_OK, null);
        } else {
            startActivityForResult(prepare, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A refusal starts nothing, and the activity closes either way.
        if (resultCode == RESULT_OK) {
            Intent intent = new Intent(this, OpenVpnService.class);
            intent.putExtra(getPackageName() + ".UUID", mUUID);
            startService(intent);
        }
        finish();
    }
}
