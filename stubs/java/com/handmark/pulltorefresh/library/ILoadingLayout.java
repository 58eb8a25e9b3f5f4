// Stand-in for com.handmark.pulltorefresh.library.ILoadingLayout (Android-PullToRefresh library):
// only the member this app calls.
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {

	/** Sets the text shown while the user pulls. */
	void setPullLabel(String pullLabel);
}
