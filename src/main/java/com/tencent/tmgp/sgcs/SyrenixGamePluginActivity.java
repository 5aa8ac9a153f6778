/*
 * Installs the CF game SDK as the active SDK and opts out of permission handling. It also tracks
 * one live instance in a static field: a second, different instance hands its launch intent to
 * YSDK and reports itself invalid.
 */
package com.tencent.tmgp.sgcs;

import android.app.Activity;
import android.util.Log;

import com.tencent.ysdk.api.YSDKApi;

import syrenix.studio.game.sdk.CFGameSdk;
import syrenix.studio.game.sdk.SdkRoot;
import syrenix.studio.game.sdk.base.PluginActivity;

public class SyrenixGamePluginActivity extends PluginActivity{
     private static Activity mActivity;

	@Override
	public void setGameSdk() {
		SdkRoot.setGameSdk(new CFGameSdk());
	}

	@Override
	public boolean NeedHandlePermission() {
		return false;
	}
	
	@Override
    public boolean IsInValidActivity(){
        if(mActivity != null && !mActivity.equals(this)){
            Log.d("SyrenixGamePluginActivity", "Warning!Reduplicate game activity was detected.Activity will finish immediately.");
            YSDKApi.handleIntent(getIntent());
            return true;
        }

        mActivity = this;
        return super.IsInValidActivity();
    }

    @Override
    protected void onDestroy() {
        // Only the activity that is recorded clears the field, so destroying a rejected duplicate
        // leaves the live instance recorded.
        if (mActivity == this) {
            mActivity = null;
        }
        super.onDestroy();
    }

}
