/*
 * Callback through which a sender reports a chosen action, its detail, the sending view, an
 * ImageType and a views array.
 */
package com.torleren.bookwriter.listeners;

import android.view.View;

import com.torleren.bookwriter.model2.ImageType;

public interface ActionListener
{
	public void onActionSelected(String action, String detail, View sender, ImageType type, View[] all);
}
