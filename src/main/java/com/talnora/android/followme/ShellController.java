/*
 * Connects the shell screen to the show list page through two optional handlers that each side
 * registers. Calls made before a handler is set are dropped without error.
 */
package com.talnora.android.followme;

import android.content.Intent;

import java.util.List;

/**
 * Links the shell screen with its pages: a page asks the shell for a refresh through it, and the
 * shell hands each new show list to the page that displays it.
 */
public class ShellController {

	/** The shell screen (ShellFragment). */
	public interface ShellFragmentHandler {
		void refreshShell();
		void launchActivityForResult(Intent intent, int requestCode);
		void finishActivity();
		void runOnUiThread(Runnable task);
	}

	/** The page that shows the group's shows. */
	public interface ShowListHandler {
		/** A null list re-renders the list shown last. */
		void displayShowList(List<FMShow> shows);
	}

	/**
	 * Null until the shell registers itself, and refreshShell does nothing until then.
	 */
	private ShellFragmentHandler shellFragmentHandler;
	private ShowListHandler showListHandler;

	public void setShellFragmentHandler(ShellFragmentHandler handler) {
		shellFragmentHandler = handler;
	}

	public void setShowListHandler(ShowListHandler handler) {
		showListHandler = handler;
	}

	public void refreshShell() {
		// A refresh asked for before the shell registers is lost, not queued.
		if (shellFragmentHandler != null) {
			shellFragmentHandler.refreshShell();
		}
	}

	/** Does nothing until the show list page exists (the shell builds it with its tab bar). */
	public void displayShowList(List<FMShow> shows) {
		if (showListHandler != null) {
			showListHandler.displayShowList(shows);
		}
	}
}
