package net.zalneria.app.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import net.zalneria.app.R;

/**
 * Starts MyLocalService when created and stops it when destroyed.
 */
class LocalActivity extends Activity {
    private boolean mIsBound;
    private MyLocalService mBoundService;

    /**
     * Nothing in this class binds with this connection, so these callbacks never run from here.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            mBoundService = ((MyLocalService.LocalBinder)service).getService();

            // Tell the user about this for our demo.
            Toast.makeText(LocalActivity.this, "",
                    Toast.LENGTH_SHORT).show();
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            // Because it is running in our same process, we should never
            // see this happen.
            mBoundService = null;
            Toast.makeText(LocalActivity.this, "",
                    Toast.LENGTH_SHORT).show();
        }
    };

    void doBindService() {
        // Start the service explicitly; it keeps running until it is stopped.
        startService(new Intent(LocalActivity.this,MyLocalService.class));
        // Records that this activity started the service, so doUnbindService stops it only once.
        mIsBound = true;
    }

    void doUnbindService() {
        // Skipped unless doBindService ran, so a second call does nothing.
        if (mIsBound) {
            // Stop the service.
            stopService(new Intent(LocalActivity.this, MyLocalService.class));
            mIsBound = false;
        }
    }

    protected void onDestroy() {
        doUnbindService();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        doBindService();
    }
    
}
