// Stand-in for the ad service's request (not served, and not rebuilt here): the builder takes the
// test device ids that the app names and builds an empty request.
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		/**
		 * The id is ignored here; the real builder keeps it for the request.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
