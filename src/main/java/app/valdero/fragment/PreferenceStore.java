/*
 * Boolean flags set by name, and read back given a default.
 */
package app.valdero.fragment;

public interface PreferenceStore {

	void setFlag(String name, boolean value);
	boolean hasFlag(String name, boolean defaultValue);
}
