/*
 * No-op NameCallbacks; each method ignores its argument and does nothing.
 */
package com.torleren.bookwriter.fragments;

final class EmptyNameCallbacks implements NameCallbacks {
	@Override
	public void onNameSelected(int itemID) {}

	@Override
	public void onNameSaved() {}

	@Override
	public void onNameRemoved(int itemID) {}
}
