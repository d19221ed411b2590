// Stand-in for the Baidu search SDK's GeoCodeResult (not served): forward geocoding is never asked
// for, so no result of this kind is ever made.
package com.baidu.mapapi.search.geocode;

public class GeoCodeResult {
}
