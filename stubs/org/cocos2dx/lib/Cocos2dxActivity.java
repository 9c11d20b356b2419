// Stand-in for the Cocos2d-x engine's activity, which the game that loads this plug-in brings.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity sContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }

    /** There is no GL thread here: the runnable runs at once. */
    public void runOnGLThread(Runnable runnable) {
        // Cocos2d-x instead queues the runnable for the GL thread.
        runnable.run();
    }
}
