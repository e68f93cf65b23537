/*
 * Adds this device to the observer server, either with a username and password or with a one-time
 * token read from a QR code. Both paths build an add-device intent through ObserverResourceIntent,
 * passing an authorization value prefixed with "Basic " or "OneTimeToken ", and start it as a
 * service. The outcome comes back as a broadcast. The receiver, registered in onCreate and
 * unregistered in onDestroy, hides the window progress indicator and then either clears the fields
 * and finishes the activity or shows a toast for the error code. The QR path starts at
 * doQrScanDialogPositiveClick, and the scanner result returns through onActivityResult.
 */
package de.dalvitor.securitynews.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.constants.ErrorConstants;
import de.dalvitor.securitynews.net.broadcastreceiver.ObserverAddDeviceBroadcastReceiver;
import de.dalvitor.securitynews.net.intent.ObserverResourceIntent;
import de.dalvitor.securitynews.ui.dialog.ObserverQrScanDialog;
import de.dalvitor.securitynews.util.RobotoTypeface;
import de.dalvitor.securitynews.util.Utilities;

public class ObserverAddPhoneActivity extends ToolbarActivity implements ErrorConstants {
    
	@SuppressWarnings("unused")
    private static final String LOG_TAG = ObserverAddPhoneActivity.class.getSimpleName();
	
    public static final String PREF_KEY_DEVICE_ADDED = "prefKeyObserverDeviceAdded";
    public static final String PREF_KEY_OBSERVER_AUTH_TOKEN = "prefKeyObserverAuthToken";
    
    /**
     * A scanned token is accepted only if it has exactly 40 characters, all ASCII letters or
     * digits. The regex alone would also accept an empty string, which the length check rules out.
     */
    private static final int OTT_LENGTH = 40;
    private static final String OTT_REG_EX = "^[a-zA-Z0-9]*$";
    /**
     * Bundle keys for unsent input that is kept across activity recreation.
     */
    private static final String SAVE_INPUT_USERNAME = "saveInputCode";
    private static final String SAVE_INPUT_PASSWORD = "saveInputPassword";
    
    private EditText mUsername;
    private EditText mPassword;
    private Button mSubmitCredentials;
    private TextView mCreateAccount;
    private ObserverAddDeviceBroadcastReceiver broadcastReceiver;

    @Override
    public int getToolbarResourceId() {
        return R.id.tb_observer_add_phone;
    }

    @Override
    public int getActivityLayoutResourceId() {
        return R.layout.activity_observer_add_phone;
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews must run first, because the restore and listener steps, and later
		// onSaveInstanceState, use the view fields it assigns.
		initViews();
		restoreSavedInstanceState(savedInstanceState);
		initOnClickListener();
		initBroadcastReceiver();
		initActionBar();
	}
    
    @Override
    public void initWindowFeature() {
        // The indeterminate progress feature must be requested before the content view is
        // attached. It is what lets the later setProgressBarIndeterminateVisibility calls show the
        // spinner.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // IntentIntegrator returns null for results that do not belong to its scan request, and
        // handleQrScanResult then ignores them.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        handleQrScanResult(scanResult);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-empty input is saved, and the restore step checks each key, so an empty field
        // stays as the layout creates it.
        if(mUsername.getText().toString().length() > 0)
            outState.putString(SAVE_INPUT_USERNAME, mUsername.getText().toString());
        if(mPassword.getText().toString().length() > 0)
            outState.putString(SAVE_INPUT_PASSWORD, mPassword.getText().toString());
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.optn_menu_add_phone, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The default is handled; only unknown items fall through to the superclass result.
        boolean handled = true;
        
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;
        case R.id.optn_menu_add_phone_scan_qr_code:
            FragmentManager fm = getSupportFragmentManager();
             ObserverQrScanDialog qrScanDialog = new ObserverQrScanDialog();
             // The dialog is shown under a fixed tag; the scan itself is started only through
             // doQrScanDialogPositiveClick, the sole caller of the private initQrScan.
             qrScanDialog.show(fm, "dialog_observer_qrscan");
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }
    
    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey(SAVE_INPUT_USERNAME))
                mUsername.setText(savedInstanceState.getString(SAVE_INPUT_USERNAME));
            if(savedInstanceState.containsKey(SAVE_INPUT_PASSWORD))
                mPassword.setText(savedInstanceState.getString(SAVE_INPUT_PASSWORD));
        }
    }

    private void initViews() {
        mUsername = (EditText) findViewById(R.id.et_observer_add_phone_input_username);
        mPassword = (EditText) findViewById(R.id.et_observer_add_phone_input_password);
        mSubmitCredentials = (Button) findViewById(R.id.btn_observer_add_phone_submit_credentials);
        mCreateAccount = (TextView) findViewById(R.id.tv_observer_add_phone_create_account);
        mSubmitCredentials.setText(R.string.button_observeraddphone_submit_credentials);
        mSubmitCredentials.setTypeface(RobotoTypeface.robotoLight(mContext.getApplicationContext()));
        mCreateAccount.setText(Html.fromHtml(getString(R.string.observer_add_phone_create_account)));
        mCreateAccount.setTypeface(RobotoTypeface.robotoLight(mContext));
        TextView informationQr = (TextView) findViewById(R.id.tv_observer_add_phone_qr_code_info);
        informationQr.setTypeface(RobotoTypeface.robotoLight(mContext.getApplicationContext()));
    }
    
    private void initBroadcastReceiver() {
        broadcastReceiver = new ObserverAddDeviceBroadcastReceiver() {
            
            @Override
            public void handleTokenReceivedMsg() {
            }
            
            @Override
            public void handleError(int errorCode) {
            	// Every error first stops the spinner started on submit, then maps the code to a
            	// message. Invalid credentials get a longer toast, and unknown codes have the raw
            	// number appended to the default message.
            	setProgressBarIndeterminateVisibility(Boolean.FALSE);
            	switch (errorCode) {
                case ERROR_CODE_SERVER_UNREACHABLE: // server unreachable
                    Toast.makeText(mContext, getString(R.string.toast_observer_error_msg_server_unreachable), Toast.LENGTH_SHORT).show();
                    break;
                case ERROR_CODE_UNKNOWN_HOST: // connection failure
                    Toast.makeText(mContext, getString(R.string.toast_observer_error_msg_connection_failure), Toast.LENGTH_SHORT).show();
                    break;
                case ERROR_CODE_OBSERVER_OTT_EXPIRED: // one-time token expired
                    Toast.makeText(mContext, getString(R.string.toast_observer_error_msg_ott_expired), Toast.LENGTH_SHORT).show();
                    break;
                case ERROR_CODE_OBSERVER_INVALID_OTT: // one-time token invalid
                    Toast.makeText(mContext, getString(R.string.toast_observer_error_msg_register_device_invalid_ott), Toast.LENGTH_SHORT).show();
                    break;
                case ERROR_CODE_OBSERVER_INVALID_CREDENTIALS: // credentials invalid
                	Toast.makeText(mContext, getString(R.string.toast_observer_error_msg_register_device_invalid_credentials), Toast.LENGTH_LONG).show();
                	break;
                default:
                    Toast.makeText(mContext, getString(R.string.toast_observer_error_msg_default) + " " + errorCode + ")", Toast.LENGTH_SHORT).show();
                    break;
                }
            }

            @Override
            public void handleDeviceAddedMsg() {
            	// The fields are cleared before finishing, so the credentials are not left in the
            	// views.
            	mUsername.setText("");
				mPassword.setText("");
				setProgressBarIndeterminateVisibility(Boolean.FALSE);
				finish();
            }
        };
        // The receiver stays registered until onDestroy, so results that arrive while another
        // screen is on top still reach it.
        registerReceiver(broadcastReceiver,
                ObserverAddDeviceBroadcastReceiver.INTENT_FILTER_ADD_DEVICE_BROADCAST);
    }
    
    private void initOnClickListener() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handleCredentialInput();
			}
		};
		mSubmitCredentials.setOnClickListener(onClickListener);
		
		mCreateAccount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Account creation opens a separate activity, and this screen stays below it in
				// the back stack.
				Intent intent = new Intent(mContext, ObserverCreateAccountActivity.class);
				startActivity(intent);
			}
		});
    }
    
    private void initActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle(getString(R.string.title_observer));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
    }
    
    private void initQrScan() {
        // The message, title and buttons configure the prompt IntentIntegrator shows when no
        // scanner app is installed. The SAVE_HISTORY extra set to false asks the scanner not to
        // keep the scan in its history.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setMessage(getString(R.string.dialog_barcode_scanner_app_missing_msg));
        integrator.setButtonYes(getString(R.string.button_dialog_barcode_scanner_app_missing_positive));
        integrator.setButtonNo(getString(R.string.button_dialog_barcode_scanner_app_missing_negative));
        integrator.setTitle(getString(R.string.dialog_barcode_scanner_app_missing_title));
        integrator.addExtra("SAVE_HISTORY", false);
        integrator.initiateScan();
    }
    
    private void handleCredentialInput() {
    	String username = mUsername.getText().toString();
    	String password = mPassword.getText().toString();
    	
    	// Both fields must be non-empty; otherwise only a toast is shown. The two values are
    	// joined with a colon, e.g. "user" and "pw" become "user:pw", then Base64-encoded by
    	// Utilities and sent with the "Basic " prefix.
    	if(username.length() > 0 && password.length() > 0) {
    		setProgressBarIndeterminateVisibility(Boolean.TRUE);
    		String credentials = Utilities.encodeBase64(username + ":" + password);
    		Intent addDeviceIntent = ObserverResourceIntent.buildAddDeviceToServerIntent(mContext, "Basic " + credentials);
        	startService(addDeviceIntent);
    	}
    	else {
    		Toast.makeText(mContext, getString(R.string.toast_observeraddphone_missing_input), Toast.LENGTH_SHORT).show();
    	}
    }
    
    private void handleQrScanResult(IntentResult scanResult) {
        if(scanResult != null) {
            String result = scanResult.getContents();
            // For example, a 40-character alphanumeric token is sent as "OneTimeToken " plus the
            // token. A 39-character token, or one containing a dash, gets the unacceptable-token
            // toast. A cancelled scan gives null contents and shows nothing.
            if(result != null && result.length() == OTT_LENGTH && result.matches(OTT_REG_EX)) {
                Intent addDeviceIntent = ObserverResourceIntent.buildAddDeviceToServerIntent(mContext, "OneTimeToken " + result);
                startService(addDeviceIntent);
            }
            else if(result != null && (result.length() != OTT_LENGTH || !result.matches(OTT_REG_EX))) {
                Toast.makeText(mContext, getString(R.string.toast_observeraddphone_error_qr_scan_unacceptable_onetimetoken), Toast.LENGTH_SHORT).show();
            }
            else if(result != null) {
                Toast.makeText(mContext, getString(R.string.toast_observeraddphone_error_qr_scan_something_went_wrong), Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Public entry point that starts the QR scan; the result arrives later in onActivityResult.
     */
    public void doQrScanDialogPositiveClick() {
        initQrScan();
    }
}
