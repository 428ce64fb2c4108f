/*
 * Base screen for the instruction pages, with extra behaviour when launched for wireless display
 * (LaunchType extra equal to 1). In that mode it listens for connection broadcasts between resume
 * and pause and shows a centred progress overlay while connecting. While displaying, it swallows
 * navigation keys and needs two Back presses within 2000 ms before it broadcasts dispose. In every
 * mode it lets through at most one left or right key-down per 500 ms, and it keeps the screen on
 * while resumed. A Handler that holds the activity weakly clears both time windows, and
 * startActivity passes the launch type on to child screens.
 */
package tv.fun.instructions;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BaseActivity extends Activity {
    
    /**
     * Keys consumed whole, both down and up, while displaying. Back is handled separately.
     */
    private static final Set<Integer> interceptedKeyCodes = new HashSet<Integer>(){
        private static final long serialVersionUID = -8340934485557377604L;

        {
        add(KeyEvent.KEYCODE_ENTER);
        add(KeyEvent.KEYCODE_DPAD_CENTER);
        add(KeyEvent.KEYCODE_DPAD_DOWN);
        add(KeyEvent.KEYCODE_DPAD_LEFT);
        add(KeyEvent.KEYCODE_DPAD_RIGHT);
        add(KeyEvent.KEYCODE_DPAD_UP);
    }};
    
    /**
     * True for 2000 ms after the first Back while displaying. A second Back in that window
     * broadcasts dispose.
     */
    private boolean exitPending = false;
    ViewGroup contentRoot;
    View progressView;
    /**
     * False for 500 ms after a left or right key-down passes. Handler message 37 sets it back to
     * true.
     */
    private boolean keyReady = true;
    private boolean wifiDisplayLaunch = false;
    /**
     * Set by the DISPLAYING broadcast. Cleared by DISCONNECTED, or by a pause while the screen is
     * on. Gates key interception and the double-Back exit.
     */
    private boolean displaying = false;
    private WeakHandler handler;
    /**
     * sendKeyDownUpSync may not run on the main thread, so breakScreenSaver runs it on this single
     * background thread.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Set when the activity pauses with the screen off. The receiver then stays registered, so the
     * next resume skips registering it again.
     */
    private boolean sleeping = false;

    private BroadcastReceiver connectionReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("InstructionBaseActivity", "action  : " +action);
            // DISPLAYING and DISCONNECTED both remove the overlay. CONNECTING shows it. CONNECTED
            // injects a key press.
            if( action.equalsIgnoreCase("android.intent.action.DISPLAYING") ){
                displaying = true;
                hideProgress();
            } else if ( action.equalsIgnoreCase("android.intent.action.DISCONNECTED") ) {
                displaying = false;
                hideProgress();
            } else if ( action.equalsIgnoreCase("android.intent.action.CONNECTING") ) {
                // wakeScreenIfOff only logs when the screen is off; it does not change the power
                // state.
                wakeScreenIfOff();
                showProgress();
            } else if ( action.equalsIgnoreCase("android.intent.action.CONNECTED") ) {
                breakScreenSaver();
            }
        }
        
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window's content frame, which also hosts the progress overlay added in showProgress.
        contentRoot = (ViewGroup) findViewById(android.R.id.content);
        initProgressView();
        // Created before any key can be dispatched, because dispatchKeyEvent and handleBackPress
        // post delayed messages to it.
        handler = new WeakHandler(this);
        readLaunchType();
    }

    @Override
    protected void onResume() {
        if (isWifiDisplayLaunch()) {
            Log.d("InstructionBaseActivity", "sleep : " + sleeping);
            // After a screen-off pause the receiver is still registered, so it is registered only
            // on a resume that is not waking from sleep.
            if (!sleeping) {
                registerConnectionReceiver();
            }
            sleeping = false;
        }
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        Log.d("InstructionBaseActivity", "onPause--" + sleeping);
        if( isWifiDisplayLaunch() ) {
            // With the screen on, leaving the page ends the session: dispose is broadcast and the
            // receiver removed. With the screen off, the session is kept and only sleeping is set.
            if (isScreenOn()) {
                sendDispose();
                displaying = false;
                unregisterConnectionReceiver();
            } else {
                sleeping = true;
                Log.e("InstructionBaseActivity",
                        "onpause but in sleep so not send broadcast");
            }
        }
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    private void readLaunchType() {
        Intent intent = getIntent();
        if (intent != null) {
            int launchType = intent.getIntExtra("LaunchType", 0);
            // Only 1 selects wireless-display mode. A missing extra gives 0.
            wifiDisplayLaunch = launchType == 1;
        }
        Log.d("InstructionBaseActivity", "isWifiDisplay : " + wifiDisplayLaunch);
    }

    protected boolean isWifiDisplayLaunch() {
        return wifiDisplayLaunch;
    }

    @Override
    public void startActivity(Intent intent) {
        if (isWifiDisplayLaunch()){
            // Carries the mode to every screen started through this method, so those screens read
            // the same LaunchType.
            intent.putExtra("LaunchType", 1);
        }
        super.startActivity(intent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // Runs before any view sees the key. While displaying, Enter, centre and all four arrows
        // are consumed.
        if (displaying && interceptedKeyCodes.contains(keyCode)) {
            Log.d("InstructionBaseActivity", "Intercept specify keyEvent");
            return true;
        }
        // Only the key-down of Back is caught here. Its key-up continues to super.
        if( displaying && action == KeyEvent.ACTION_DOWN 
                && keyCode == KeyEvent.KEYCODE_BACK ) {
            handleBackPress();
            return true;
        }
        // let through at most one left/right key press every 500ms
        if( KeyEvent.ACTION_DOWN == event.getAction() && ( KeyEvent.KEYCODE_DPAD_RIGHT == event.getKeyCode() || KeyEvent.KEYCODE_DPAD_LEFT == event.getKeyCode() ) ) {
            // Only ACTION_DOWN for DPAD_RIGHT and DPAD_LEFT is throttled. A press during the 500 ms
            // window is swallowed.
            if( !keyReady ){
                return true;
            } else {
                keyReady = false;
                // Message 37 resets keyReady after 500 ms. Example: presses at 0, 200 and 600 ms;
                // 0 and 600 pass, 200 is swallowed. While displaying, the arrows were already
                // consumed above, so this throttle acts only when not displaying.
                handler.sendEmptyMessageDelayed(37, 500);
            }
        }
        return super.dispatchKeyEvent(event);
    }
    private void handleBackPress() {
        // The first Back shows a toast and opens a 2000 ms window through message 1000. A Back
        // inside that window broadcasts dispose. exitPending stays true until the message clears
        // it.
        if( !exitPending ) {
            exitPending = true;
            Toast.makeText(this, getString(AppResources.StringRes.back_exit_miracast),
                    Toast.LENGTH_SHORT).show();
            handler.sendEmptyMessageDelayed(1000, 2000 );
        } else {
            Log.e("InstructionBaseActivity", "exit Miracast");
            sendDispose();
        }
    }
    private void sendDispose(){
        Log.i("InstructionBaseActivity", "send dispose");
        sendBroadcast(new Intent("android.intent.action.DISPOSE"));
    }
    private void breakScreenSaver() {
        Log.d("InstructionBaseActivity", "breakScreenSaverIfNeeded");
        executor.execute(new Runnable(){

            @Override
            public void run() {
                Instrumentation mInstrumentation = new Instrumentation();
                // Injects a press and release of the B key from the executor thread.
                mInstrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_B);
            }
            
        });
    }
    private void registerConnectionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.CONNECTED");
        filter.addAction("android.intent.action.CONNECTING");
        filter.addAction("android.intent.action.DISCONNECTED");
        filter.addAction("android.intent.action.DISPLAYING");
        registerReceiver(connectionReceiver, filter);
    }
    
    private void unregisterConnectionReceiver() {
        if( connectionReceiver != null ){
            unregisterReceiver(connectionReceiver);
        }
    }
    private void wakeScreenIfOff() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean screenOn = pm.isScreenOn();
        if (!screenOn) {
            Log.i("InstructionBaseActivity", "Screen is off. wake up now");
        }
    }
    
    private boolean isScreenOn() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }
    private void initProgressView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated against contentRoot for its layout parameters but not attached. The
        // wrap-content, centred FrameLayout params below take effect when showProgress adds it.
        progressView = inflater.inflate( AppResources.LayoutRes.layout_progress,
                contentRoot, false );
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        progressView.setLayoutParams(params);
    }
    
    private void showProgress() {
        // Removing the overlay first means a repeated CONNECTING does not add a view that already
        // has a parent, which addView rejects. It also puts the overlay on top of the other
        // children.
        contentRoot.removeView(progressView);
        contentRoot.addView(progressView);
        Log.d("InstructionBaseActivity", "showProgress");
    }

    private void hideProgress() {
        contentRoot.removeView(progressView);
    }
    /**
     * Holds the activity through a WeakReference, so delayed messages do not keep a finished
     * activity reachable. Messages for a collected activity are dropped. What 37 re-enables left
     * and right keys, and what 1000 ends the double-Back window.
     */
    private static class WeakHandler extends Handler{

        WeakReference<BaseActivity> activityRef;
        
        public WeakHandler(BaseActivity activity) {
            activityRef = new WeakReference<BaseActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            if (activityRef == null){
                return;
            }
            BaseActivity activity = activityRef.get();
            if (activity == null ){
                return;
            }
            if (msg.what == 37) {
                activity.keyReady = true;
            } else if (msg.what == 1000) {
                activity.exitPending = false;
            }
        }
    }
}
