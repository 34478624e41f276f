/* Stand-in for Crashlytics (reports nothing): a plain kit object handed to Fabric.with. */
package com.crashlytics.android;

public class Crashlytics {
}
