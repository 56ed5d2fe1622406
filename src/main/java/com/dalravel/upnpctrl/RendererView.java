/*
 * Holds the views of one renderer list row so that RendererAdapter can bind recycled rows without
 * repeated lookups. The constructor makes every child view non-focusable, so the buttons' focus
 * handling does not take the row's focus away.
 */
package com.dalravel.upnpctrl;

import android.widget.ImageButton;
import android.widget.TextView;

public class RendererView {
 TextView rendererTitle;
 TextView songTitle;
 ImageButton backButton;
 ImageButton playButton;
 ImageButton nextButton;
 ImageButton leftButton;
 ImageButton rightButton;


public RendererView(TextView rendererTitle, TextView songTitle, ImageButton backButton,
      ImageButton playButton, ImageButton nextButton, ImageButton leftButton, ImageButton rightButton) {
	
	this.rendererTitle = rendererTitle;
	this.rendererTitle.setFocusable(false);
	this.songTitle = songTitle;
	this.songTitle.setFocusable(false);
	this.backButton = backButton;
	this.backButton.setFocusable(false);
	this.playButton = playButton;
	this.playButton.setFocusable(false);
	this.nextButton = nextButton;
	this.nextButton.setFocusable(false);
	this.leftButton = leftButton;
	this.leftButton.setFocusable(false);
	this.rightButton = rightButton;
	this.rightButton.setFocusable(false);
}


}
