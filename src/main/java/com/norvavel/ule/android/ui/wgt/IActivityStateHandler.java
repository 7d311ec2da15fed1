/*
 * Declares four no-argument callbacks: start, stop, resume and pause.
 */
package com.norvavel.ule.android.ui.wgt;

public interface IActivityStateHandler {

	void onStart();

	void onStop();

	void onResume();

	void onPause();
	
}
