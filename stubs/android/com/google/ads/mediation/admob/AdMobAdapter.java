// Stand-in for AdMob's own network adapter (see com.google.android.gms.ads.AdView): it only names
// the network whose extras the request carries.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
