/*
 * Runs the app's home screen, which shows the protection state card, a grid of status widgets and
 * a list of progress buttons, and stays bound to PtiService. On each resume it requires a stored
 * access token and then the app permissions, opening the login or permission screen if either is
 * missing. Once both pass, it builds the UI from the NeoProtectParameters singleton, binds the
 * service and may show the CGU dialog. The service reports timer, status, medallion, smartband and
 * indoor/outdoor changes through PtiListener callbacks. Each callback looks up the matching widget
 * in widgetList, the list that backs widgetAdapter, and updates it.
 */
package com.miverel.neoprotect.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.miverel.neoprotect.R;
import com.miverel.neoprotect.activity.login.LoginActivity;
import com.miverel.neoprotect.app.App;
import com.miverel.neoprotect.app.Preferences;
import com.miverel.neoprotect.model.Event;
import com.miverel.neoprotect.model.EventType;
import com.miverel.neoprotect.model.NeoProtectParameters;
import com.miverel.neoprotect.service.PtiListener;
import com.miverel.neoprotect.service.PtiService;
import com.miverel.neoprotect.util.PackageUtils;
import com.miverel.neoprotect.view.ExpandableCardView;
import com.miverel.neoprotect.view.ProgressButton;
import com.miverel.neoprotect.view.ProgressButtonAdapter;
import com.miverel.neoprotect.view.Thumbnail;
import com.miverel.neoprotect.view.Widget;
import com.miverel.neoprotect.view.WidgetAdapter;
import com.miverel.neoprotect.view.WidgetIndoorOutdoor;
import com.miverel.neoprotect.view.WidgetMedallion;
import com.miverel.neoprotect.view.WidgetSmartband;
import com.miverel.neoprotect.view.WidgetTest;
import com.miverel.neoprotect.view.WidgetTimer;
import com.miverel.neoprotect.view.WidgetUpdate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Receives service events as a PtiListener and configuration or CGU changes as a SharedPreferences
 * listener, which is registered only between onResume and onPause.
 */
public class MainActivity extends AppCompatActivity implements
        PtiListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "MainActivity";

    /**
     * Null until onServiceConnected assigns it, and null again after onServiceDisconnected, so
     * callers test it first; updateUI can still pass a null reference to a new WidgetTimer, which
     * onServiceConnected later fills in.
     */
    private PtiService ptiService;
    // Set once bindToService has bound, so onDestroy releases that binding.
    private boolean bound;
    private ExpandableCardView ptiStateCardView;
    private RecyclerView recyclerView;
    /**
     * The same list object is handed to widgetAdapter, so every add, remove or swap here must be
     * followed by the matching notify call for the grid to stay in step.
     */
    private List<Widget> widgetList;
    private WidgetAdapter widgetAdapter;
    /**
     * Non-null only while widget reordering is allowed and the helper is attached to recyclerView;
     * updateUI creates it, or detaches it and clears it.
     */
    private ItemTouchHelper itemTouchHelper;

    private PtiService getPtiService() { return ptiService; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SplashScreen.installSplashScreen(this);
        setContentView(R.layout.activity_main);

        widgetList = new ArrayList<>();

        widgetAdapter = new WidgetAdapter(widgetList);
        recyclerView = findViewById(R.id.rv_widgets);
        recyclerView.setAdapter(widgetAdapter);
        recyclerView.setLayoutManager(new GridLayoutManager(this,2));
        // Restores the saved widget order: each stored class name is matched by class identity
        // against six known widget types, and one widget is created per match in stored order, so
        // ["...WidgetTimer", "...WidgetTest"] gives the timer first and then the test widget. A
        // name that is not one of the six is skipped, and a name that no longer resolves to a
        // class is dropped through the ignored ClassNotFoundException.
        List<String> widgets = Preferences.getWidgets(MainActivity.this);
        for(String widgetClassName : widgets) {
            try {
                if(Class.forName(widgetClassName) == WidgetTest.class) {
                    widgetList.add(new WidgetTest(MainActivity.this));
                } else if(Class.forName(widgetClassName) == WidgetUpdate.class) {
                     widgetList.add(new WidgetUpdate(MainActivity.this));
                } else if(Class.forName(widgetClassName) == WidgetIndoorOutdoor.class) {
                    widgetList.add(new WidgetIndoorOutdoor(MainActivity.this));
                } else if(Class.forName(widgetClassName) == WidgetTimer.class) {
                    // Created here without a service reference; onServiceConnected hands it the
                    // service once the binding completes.
                    widgetList.add(new WidgetTimer(MainActivity.this));
                }else if(Class.forName(widgetClassName) == WidgetMedallion.class) {
                    widgetList.add(new WidgetMedallion(MainActivity.this));
                }else if(Class.forName(widgetClassName) == WidgetSmartband.class) {
                    widgetList.add(new WidgetSmartband(MainActivity.this));
                }
            } catch (ClassNotFoundException ignored) {}
        }

        ptiStateCardView = findViewById(R.id.ecv_pti_state);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        menu.findItem(R.id.action_badge_sos).setVisible(NeoProtectParameters.getInstance().getBadgeSosEnable());
        menu.findItem(R.id.action_find_medallion_smartband).setVisible(NeoProtectParameters.getInstance().getMedallionSosEnable() || NeoProtectParameters.getInstance().getSmartbandSosEnable());
        menu.findItem(R.id.action_exit_application).setVisible(NeoProtectParameters.getInstance().getExitAppEnable());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_badge_sos) {
            Intent intent = new Intent(this, BadgeSosActivity.class);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.action_find_medallion_smartband) {
            Intent intent = new Intent(this, BluetoothLEDeviceScanActivity.class);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.action_confidentiality) {
            Intent intent = new Intent(this, ConfidentialityActivity.class);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.action_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.action_exit_application) {
            // Exit only works while the service is bound; otherwise the item is consumed and
            // nothing happens. A running timer blocks exit and shows a toast instead.
            if(getPtiService() != null) {
                if(!getPtiService().isTimerRunning()) {
                    DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                        // The EXIT event is sent before stopPti, so it goes out while protection
                        // is still active, and only then is the task removed.
                        new Event(EventType.EXIT).send(this, null);
                        getPtiService().stopPti();
                        MainActivity.this.finishAndRemoveTask();
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.exit_application) + " ?")
                            .setPositiveButton(getResources().getString(R.string.yes), dialogClickListener)
                            .setNegativeButton(getResources().getString(R.string.no), null)
                            .create().show();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.cannot_exit_app_because_timer_in_progress), Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        } else if(item.getItemId() == R.id.action_about) {
            try {
                // The version name comes from the app's own package info. If that lookup throws
                // NameNotFoundException, the stack trace is printed and no dialog is shown.
                PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.about)
                        .setMessage(getResources().getString(R.string.app_name) + " v" + pinfo.versionName + "\r\nLicence " + Preferences.getLicense(this))
                        .setPositiveButton("OK", null)
                        .create().show();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Registered as a field initializer, so registration happens while the activity is
     * constructed, before it is started, as the Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> loginActivityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Finish if the user did not log in, so the main activity
                // is never reachable without a login.
                if (result.getResultCode() != Activity.RESULT_OK)
                    MainActivity.this.finish();
            });

    /**
     * A non-OK result means permissions were not set up, so the user is told and the activity
     * closes. On OK nothing runs here; the next onResume checks the permissions again.
     */
    private final ActivityResultLauncher<Intent> permissionActivityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {

                if(result.getResultCode() != Activity.RESULT_OK) {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.configuration_not_completed), Toast.LENGTH_LONG).show();
                    MainActivity.this.finish();
                }
            });

    @Override
    protected void onResume() {
        // Runs on every return to the foreground, including after the login or permission screen
        // returns, so the login and permission checks are repeated each time before any UI or
        // service work.
        Log.d(TAG, "onResume()");
        super.onResume();

        // Check login.
        if (isLogged()) {

            // Check App permissions.
            if (App.hasPermissions(this)) {

                // Monitor Settings changes.
                Preferences.addListener(this, this);

                // Manual UI refresh since listener is called only on updated.
                updateUI();

                bindToService();

                // Show new CGU only if never accepted !
                if (!Preferences.isAcceptCgu(this) && !Preferences.getCgu(this).isEmpty()) {
                    showCgu();
                }
            } else {
                Intent intent = new Intent(MainActivity.this, PermissionActivity.class);
                permissionActivityLauncher.launch(intent);
            }
        } else {
            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
            loginActivityLauncher.launch(intent);
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();

        // Don't monitor Settings changes when activity is paused.
        Preferences.removeListener(this, this);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed only while a service reference is held. The binding is released
        // whenever bindToService made one, even after onServiceDisconnected.
        if(getPtiService() != null) {
            // Unregisters this activity as a service listener so a finished activity stops
            // receiving callbacks.
            getPtiService().removeListener(this);
        }
        if(bound) {
            unbindService(mConnection);
        }
        super.onDestroy();
    }

    /**
     * Check whether an access token is stored.
     *
     * @return True if user is connected.
     */
    private boolean isLogged() {
        // TextUtils.isEmpty treats both null and "" as empty, so a missing token and a blank token
        // both count as logged out.
        return !TextUtils.isEmpty(Preferences.getAccessToken(this));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A configuration change rebuilds the UI and binds again only when a token is present. A
        // CGU change opens the dialog whatever the acceptance flag says, unlike the check in
        // onResume.
        if (key.equals(Preferences.KEY_CONFIG)) {
            if (isLogged()) { // Settings are updated only when user is connected.
                Log.d(TAG, "Settings are updated");
                // Refresh UI.
                updateUI();
                bindToService();
            }
        } else if (key.equals(Preferences.KEY_CGU)) {
            Log.d(TAG, "CGU are updated");
            showCgu();
        }
    }

    /**
     * Manage UI elements.
     */
    private void updateUI() {
        // Can be run any number of times: the card thumbnails are rebuilt on each call, and each
        // optional widget is appended when its flag is on and no instance is present, or removed
        // when its flag is off. Appending at the end is why the insert position is
        // getItemCount()-1 after the add; for example, with the timer enabled and [Test,
        // Medallion] shown, the timer goes to index 2 and notifyItemInserted(2) is sent.
        Log.d(TAG, "ptiName: " + NeoProtectParameters.getInstance().getPtiName());
        setTitle(NeoProtectParameters.getInstance().getPtiName());

        // PTI state cardView
        List<Thumbnail> thumbnailList = new ArrayList<>();
        Thumbnail thumbnail = new Thumbnail("Détection de chute", ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_man_fall_24));
        // Fall detection counts as on when either the algorithm-based or the tilt-based detection
        // is enabled.
        thumbnail.setEnabled(NeoProtectParameters.getInstance().getAlgoFallEnable() || NeoProtectParameters.getInstance().getTiltFallEnable());
        thumbnailList.add(thumbnail);

        thumbnail = new Thumbnail("Immobilité", ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_mandown_24));
        thumbnail.setEnabled(NeoProtectParameters.getInstance().getImmobilityEnable());
        thumbnailList.add(thumbnail);

        thumbnail = new Thumbnail("Secouez-moi", ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_shake_phone_24));
        thumbnail.setEnabled(NeoProtectParameters.getInstance().getShakeSosEnable());
        thumbnailList.add(thumbnail);

        thumbnail = new Thumbnail("Bouton ON/OFF", ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_power_24));
        thumbnail.setEnabled(NeoProtectParameters.getInstance().getScreenSosEnable());
        thumbnailList.add(thumbnail);

        ptiStateCardView.setThumbnails(thumbnailList);

        // Add timer widget if it does not exist
        if(NeoProtectParameters.getInstance().getTimerEnable()) {
            if(getObject(widgetList, WidgetTimer.class) == null) {
                // getPtiService() is null if the service is not yet connected; onServiceConnected
                // then supplies it to this widget.
                widgetList.add(new WidgetTimer(MainActivity.this, getPtiService()));
                widgetAdapter.notifyItemInserted(widgetAdapter.getItemCount()-1);
            }
        } else { // or remove it
            WidgetTimer widget = (WidgetTimer)getObject(widgetList, WidgetTimer.class);
            if(widget != null) {
                // The index is read before removal so notifyItemRemoved reports the position the
                // widget had; the -1 check skips the notify if the widget is not found in the
                // list.
                int idx = widgetList.indexOf(widget);
                if(idx != -1) {
                    widgetList.remove(widget);
                    widgetAdapter.notifyItemRemoved(idx);
                }
            }
        }

        // Add indoor/outdoor widget if it does not exist
        if(NeoProtectParameters.getInstance().getIndoorOutdoorDetectionMode() > 0) {
            if(getObject(widgetList, WidgetIndoorOutdoor.class) == null) {
                widgetList.add(new WidgetIndoorOutdoor(MainActivity.this));
                widgetAdapter.notifyItemInserted(widgetAdapter.getItemCount()-1);
            }
        } else { // or remove it
            WidgetIndoorOutdoor widget = (WidgetIndoorOutdoor)getObject(widgetList, WidgetIndoorOutdoor.class);
            if(widget != null) {
                int idx = widgetList.indexOf(widget);
                if(idx != -1) {
                    widgetList.remove(widget);
                    widgetAdapter.notifyItemRemoved(idx);
                }
            }
        }

        // Add medallion widget if it does not exist
        if(NeoProtectParameters.getInstance().getMedallionSosEnable()) {
            if(getObject(widgetList, WidgetMedallion.class) == null) {
                widgetList.add(new WidgetMedallion(MainActivity.this));
                widgetAdapter.notifyItemInserted(widgetAdapter.getItemCount()-1);
            }
        } else { // or remove it
            WidgetMedallion widget = (WidgetMedallion)getObject(widgetList, WidgetMedallion.class);
            if(widget != null) {
                int idx = widgetList.indexOf(widget);
                if(idx != -1) {
                    widgetList.remove(widget);
                    widgetAdapter.notifyItemRemoved(idx);
                }
            }
        }

        // Add smartband widget if it does not exist
        if(NeoProtectParameters.getInstance().getSmartbandSosEnable()) {
            if(getObject(widgetList, WidgetSmartband.class) == null) {
                widgetList.add(new WidgetSmartband(MainActivity.this));
                widgetAdapter.notifyItemInserted(widgetAdapter.getItemCount()-1);
            }
        } else { // or remove it
            WidgetSmartband widget = (WidgetSmartband)getObject(widgetList, WidgetSmartband.class);
            if(widget != null) {
                int idx = widgetList.indexOf(widget);
                if(idx != -1) {
                    widgetList.remove(widget);
                    widgetAdapter.notifyItemRemoved(idx);
                }
            }
        }

        // Add update widget if it does not exist
        if(NeoProtectParameters.getInstance().getUpdatingWidget()) {
            if(getObject(widgetList, WidgetUpdate.class) == null) {
                widgetList.add(new WidgetUpdate(MainActivity.this));
                widgetAdapter.notifyItemInserted(widgetAdapter.getItemCount()-1);
            }
        } else {  // or remove it
            WidgetUpdate widget = (WidgetUpdate)getObject(widgetList, WidgetUpdate.class);
            if(widget != null) {
                int idx = widgetList.indexOf(widget);
                if(idx != -1) {
                    widgetList.remove(widget);
                    widgetAdapter.notifyItemRemoved(idx);
                }
            }
        }

        // The helper is built once and kept. Turning reordering off detaches it and clears the
        // field, so turning it back on builds and attaches a new one.
        if(NeoProtectParameters.getInstance().getAllowMenuWidgetsMoving()) {
            if(itemTouchHelper == null) {
                // Drag & drop of widgets in all directions, the new order is saved in preferences
                itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN |ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) {

                    @Override
                    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                        // Moves the dragged widget through adjacent swaps, which equals removing
                        // it at fromPos and inserting it at toPos: [A,B,C] with fromPos 0 and
                        // toPos 2 becomes [B,A,C] and then [B,C,A]. The class names are then saved
                        // in the new order on every move step, which is the order onCreate
                        // restores.
                        final int fromPos = viewHolder.getAdapterPosition();
                        final int toPos = target.getAdapterPosition();
                        if(fromPos < toPos) {
                            for(int i=fromPos; i<toPos; i++) {
                                Collections.swap(widgetList, i,i+1);
                            }
                        } else {
                            for(int i=fromPos; i>toPos; i--) {
                                Collections.swap(widgetList, i,i-1);
                            }
                        }
                        widgetAdapter.notifyItemMoved(fromPos, toPos);

                        List<String> widgetClassNames = new ArrayList<>();
                        for(Widget widget : widgetList) {
                            String className = widget.getClass().getName();
                            widgetClassNames.add(className);
                        }

                        Preferences.setWidgets(MainActivity.this, widgetClassNames);
                        return true;
                    }

                    // Swipe directions were given as 0 to SimpleCallback, so the helper does not
                    // offer swiping and this body stays empty.
                    @Override
                    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

                    }
                });
                itemTouchHelper.attachToRecyclerView(recyclerView);
            }
        } else {
            if(itemTouchHelper != null)
                itemTouchHelper.attachToRecyclerView(null);
            itemTouchHelper = null;
        }

        // Progress buttons
        List<ProgressButton> progressButtonList = NeoProtectParameters.getInstance().getButtons(this);
        RecyclerView progressButtonsView = findViewById(R.id.rv_progress_buttons);
        progressButtonsView.setLayoutManager(new LinearLayoutManager(this));
        ProgressButtonAdapter progressButtonAdapter = new ProgressButtonAdapter(progressButtonList);
        progressButtonsView.setAdapter(progressButtonAdapter);

        // The location settings are checked again on every UI refresh, so a configuration change
        // can bring the enable-location prompt back.
        checkLocationSetting();
    }

    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast to LocalBinder only works for a binder returned by PtiService running in
            // this process.
            PtiService.LocalBinder binder = (PtiService.LocalBinder) service;
            ptiService = binder.getService();

            // The listener is registered before the status getters are called, so any callbacks
            // those calls trigger reach this activity.
            ptiService.addListener(MainActivity.this);
            ptiService.getPtiStatus();

            // Check medallion, smartband & indoor outdoor states
            ptiService.getMedallionSosStatus();
            ptiService.getSmartbandStatus();
            ptiService.getIndoorOutdoorStatus();

            // get widget timer to update if timers values change
            WidgetTimer widgetTimer = (WidgetTimer) getObject(widgetList, WidgetTimer.class);
            // Only an existing timer widget is updated; if the timer feature is off, there is none
            // to receive the service.
            if( widgetTimer != null)
                widgetTimer.setPtiService(ptiService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is cleared; bound stays true so onDestroy still releases the
            // binding.
            ptiService = null;
        }
    };

    /**
     * Bind flags are 0, without BIND_AUTO_CREATE, so the binding connects only to a service that
     * already exists. Starting it first is what lets the bind succeed, and a started service keeps
     * running after this activity unbinds. This runs on each resume and on each configuration
     * change.
     */
    private void bindToService() {
        if(!PackageUtils.isServiceRunning(MainActivity.this, PtiService.class)) {
            Intent intent = new Intent(MainActivity.this, PtiService.class);
            startService(intent);
        }

        Intent i = new Intent(MainActivity.this, PtiService.class);
        bindService(i, mConnection,0);
        bound = true;
    }

    /**
     * Show CGU dialog
     */
    private void showCgu() {
        // The CGU text is parsed as HTML, and LinkMovementMethod makes its links clickable inside
        // the dialog.
        TextView textView = new TextView(this);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(Html.fromHtml(Preferences.getCgu(this)));
        textView.setPadding(10, 10, 10, 10);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(textView)
                .setPositiveButton(getResources().getString(R.string.accept), (dialogInterface, i) -> {
                    // Storing acceptance stops onResume from showing the dialog again, though a
                    // later CGU preference change still opens it.
                    Preferences.setAcceptCgu(MainActivity.this, true);
                })
                .setNegativeButton(getResources().getString(R.string.deny), (dialogInterface, i) -> {
                    // Refusing the CGU stops protection if the service is bound and then closes
                    // the whole task.
                    if(getPtiService() != null)
                        getPtiService().stopPti();
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.must_allow_cgu), Toast.LENGTH_LONG).show();
                    MainActivity.this.finishAndRemoveTask();
                })
                .create().show();
    }

    @Override
    public void onTimerUpdated(long millisUntilFinished) {
        // Integer division truncates to whole seconds, so any value under 1000 ms gives 0 and the
        // widget gets exactly 0: 999 becomes 0, while 1500 gives 1 second and the widget keeps
        // 1500.
        long remainingSecs = millisUntilFinished/1000;
        Log.d(TAG, "remaining timer value = "+remainingSecs);

        WidgetTimer widget = (WidgetTimer) getObject(widgetList, WidgetTimer.class);
        if(widget != null) {
            if(remainingSecs == 0) {
                widget.setMillisUntilFinished(0);
            } else {
                widget.setMillisUntilFinished(millisUntilFinished);
            }
            // The whole grid is rebound because only the timer widget's state changed and its
            // position is not tracked here.
            widgetAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onTimerError() {

    }

    @Override
    public void onPtiStatusChanged(List<Integer> errorCodes) {
        // A null or empty list means no errors and shows the safe state. Each code is used as a
        // string resource id, so the card lists one translated message per code.
        if(errorCodes != null && !errorCodes.isEmpty()) {
            ptiStateCardView.setTitle(getResources().getString(R.string.warning));
            ptiStateCardView.setCardBackgroundColor(getResources().getColor(R.color.red));
            ptiStateCardView.setImage(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_shield_error_24));

            List<String> errorMessages = new ArrayList<>();
            for(Integer code : errorCodes) {
                errorMessages.add(getResources().getString(code));
            }
            ptiStateCardView.setErrorMessages(errorMessages);
        } else {
            ptiStateCardView.setTitle(getResources().getString(R.string.safety_is_enabled));
            ptiStateCardView.setCardBackgroundColor(getResources().getColor(R.color.purple));
            ptiStateCardView.setImage(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_shield_24));
            ptiStateCardView.setErrorMessages(new ArrayList<>());
        }
    }

    @Override
    public void onMedallionConnected() {
        // Each connection and indoor/outdoor callback is a no-op when its widget is absent, for
        // example when that feature is disabled in the configuration.
        WidgetMedallion widgetMedallion = (WidgetMedallion)getObject(widgetList, WidgetMedallion.class);
        if(widgetMedallion != null) {
            widgetMedallion.setConnected();
            widgetAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMedallionLost() {
        WidgetMedallion widgetMedallion = (WidgetMedallion)getObject(widgetList, WidgetMedallion.class);
        if(widgetMedallion != null) {
            widgetMedallion.setNotConnected();
            widgetAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSmartbandConnected() {
        WidgetSmartband widgetSmartband = (WidgetSmartband)getObject(widgetList, WidgetSmartband.class);
        if(widgetSmartband != null) {
            widgetSmartband.setConnected();
            widgetAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSmartbandLost() {
        WidgetSmartband widgetSmartband = (WidgetSmartband)getObject(widgetList, WidgetSmartband.class);
        if(widgetSmartband != null) {
            widgetSmartband.setNotConnected();
            widgetAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onIndoorOutdoorUndefined() {
        WidgetIndoorOutdoor widgetIndoorOutdoor = (WidgetIndoorOutdoor)getObject(widgetList, WidgetIndoorOutdoor.class);
        if(widgetIndoorOutdoor != null) {
            widgetIndoorOutdoor.setUndefinedState();
            widgetAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onIndoorDetected() {
        WidgetIndoorOutdoor widgetIndoorOutdoor = (WidgetIndoorOutdoor)getObject(widgetList, WidgetIndoorOutdoor.class);
        if(widgetIndoorOutdoor != null) {
            widgetIndoorOutdoor.setIndoorState();
            widgetAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onOutdoorDetected() {
        WidgetIndoorOutdoor widgetIndoorOutdoor = (WidgetIndoorOutdoor)getObject(widgetList, WidgetIndoorOutdoor.class);
        if(widgetIndoorOutdoor != null) {
            widgetIndoorOutdoor.setOutdoorState();
            widgetAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Check the location settings and ask the user to enable location if needed.
     */
    private void checkLocationSetting() {
        // The configured interval is in seconds; multiplying by 1000L does the math in long, so 30
        // becomes 30000 ms without int overflow. The fastest interval is fixed at 1000 ms.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(NeoProtectParameters.getInstance().getLocationTimeInterval()*1000L);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder locationSettingsBuilder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(locationSettingsBuilder.build());

        // Listeners tied to the activity are dropped by the Tasks API when it stops. Success needs
        // no action because location is already set up as requested.
        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
            }
        });

        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Only a resolvable failure can be fixed by the user, so it opens the system
                // location dialog through locationActivationLauncher; other failures, and any
                // error while launching it, are ignored.
                if (e instanceof ResolvableApiException) {
                    try {
                        // Location settings are not satisfied, but this can be fixed by showing the user a dialog.
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        IntentSenderRequest isr = new IntentSenderRequest.Builder(resolvable.getResolution()).build();
                        locationActivationLauncher.launch(isr);
                    } catch (Exception sendEx) {
                        // Ignore the error.
                    }
                }
            }
        });
    }

    /**
     * The result is not acted on in any branch; refusing location does not close the activity.
     */
    private final ActivityResultLauncher<IntentSenderRequest> locationActivationLauncher = registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            result -> {
                switch (result.getResultCode()) {
                    case Activity.RESULT_OK:
                        // All required changes were successfully made
                        break;
                    case Activity.RESULT_CANCELED:
                        // The user was asked to change settings, but chose not to
                        break;
                    default:
                        break;
                }
            });

    /**
     * Matches the exact runtime class, so a subclass of _class does not match. It returns the
     * first match, or null when there is none, and callers cast the result to the class they
     * passed.
     */
    private Object getObject(List<?> list, Class<?> _class) {
        for(Object obj : list) {
            if(obj.getClass() == _class)
                return obj;
        }

        return null;
    }
}
