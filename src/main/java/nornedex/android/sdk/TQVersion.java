/*
 * Holds the SDK version string as a public constant.
 */
package nornedex.android.sdk;

public class TQVersion {
	public static final String Version = "2.6.0";
}
