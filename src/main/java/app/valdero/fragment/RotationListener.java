package app.valdero.fragment;

public interface RotationListener {
	/**
	 * Receives the NavigationHelper step to go to; EraseChoiceFragment sends 8 when Next is pressed.
	 */
	void onStepRequested(int step);
}
