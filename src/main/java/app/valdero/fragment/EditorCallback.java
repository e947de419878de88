/*
 * Two host hooks; EraseChoiceFragment.finish calls onFinish before finishing itself.
 */
package app.valdero.fragment;

public interface EditorCallback {
	void setOrientation(int orientation);
	void onFinish();
}
