package com.zenlavex.library;

import android.app.Activity;

/** Stand-in for the maker's Firebase wrapper: no Firebase project is set up here, so it does nothing. */
public class FirebaseWrapper {
	public static void init(Activity activity) {}
}
