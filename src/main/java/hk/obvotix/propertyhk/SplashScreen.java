package hk.obvotix.propertyhk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

/**
 * Launch screen that checks for a network connection, then opens MainActivity after about one
 * second.
 */
public class SplashScreen extends Activity 
{
	private Thread mSplashThread;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.splash);
	   
	    final SplashScreen sPlashScreen = this;

        // The thread to wait for splash screen events
        mSplashThread =  new Thread(){
        	@Override
        	public void run(){
        		try {
            		// wait() needs the thread's own monitor, hence the synchronized block; an
            		// interrupt just ends the delay early.
            		synchronized(this){
            			// Wait given period of time
            			wait(1000);
            			}
        			} catch(InterruptedException ex){	
        			}
        		
            		// Run next activity, unless the user has left the splash meanwhile (a rotation
            		// leaves it to the new splash)
            		if (isFinishing() || isDestroyed())
            			return;
                    Intent intent = new Intent();
                    intent.setClass(sPlashScreen, MainActivity.class);
                    startActivity(intent);
                    // Finishing the splash keeps it off the back stack once MainActivity starts.
                    finish();
        		}
        	};

        	// Without a connection the timer never starts, so the app stays on the splash and
        	// shows the failure dialog.
        	if(checkInternetConnection()==false){
        		Dialogs.connectionFailed(this);
        	}else{
        		mSplashThread.start();
        
        	}

	}

	public boolean checkInternetConnection() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null network info means no active network, and it is checked first so the later calls
        // cannot fail on null.
        return cm.getActiveNetworkInfo()!=null && cm.getActiveNetworkInfo().isAvailable()&& cm.getActiveNetworkInfo().isConnected();
    }

	/**
	 * Leaving the splash ends it, so its delay opens nothing behind the user's back; the next
	 * start of the app shows it anew. A rotation only recreates it.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (!isChangingConfigurations())
			finish();
	}

}
