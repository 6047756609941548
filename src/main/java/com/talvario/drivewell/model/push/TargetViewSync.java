/*
 * Push-triggered sync job for target-view contents: it supplies a FetchTargetViewContentsModel
 * bound to this job, and a bus subscriber that ends the job when a TargetViewContentsResponse is
 * posted.
 */
package com.talvario.drivewell.model.push;

import com.talvario.drivewell.model.FetchTargetViewContentsModel;
import com.talvario.drivewell.model.Model;
import com.talvario.drivewell.model.types.TargetViewContentsResponse;
import com.squareup.otto.Subscribe;

public class TargetViewSync extends PushSync {
	private static final String TAG = TargetViewSync.class.getSimpleName();
	
	// bus subscriber that ends the job once the response arrives
	class Subscriber {
		@Subscribe
		public void onTargetViewContentsResponse(TargetViewContentsResponse ignored) {
			endJob();
		}
	}
	
	@Override
	Model getModel() {
		return new FetchTargetViewContentsModel(this);
	}

	@Override
	Object getSubscriber() {
		// Returns a fresh Subscriber on each call; the response payload itself is not read.
		return new Subscriber();
	}

}
