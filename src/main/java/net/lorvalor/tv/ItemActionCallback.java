/*
 * Callback that receives a media entry and an integer action code for it.
 */
package net.lorvalor.tv;

public interface ItemActionCallback {
	void onItemAction(MediaEntry item, int action);
}
