/*
 * Geo event kinds; SAGeoEventQueue sends each ordinal, so constant order matters.
 */
package nornedex.android.sdk.analytics;

public enum GeoEventType {
	GeoEventTypeNone,
	GeoEventTypeSwipeThrough,
	GeoEventTypeTapThrough,
	GeoEventTypeSent
}
