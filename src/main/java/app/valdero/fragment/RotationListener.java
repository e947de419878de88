package app.valdero.fragment;

public interface RotationListener {
	/**
	 * Receives an int value; EraseChoiceFragment sends 8 when Next is pressed.
	 */
	void onRotationChanged(int value);
}
