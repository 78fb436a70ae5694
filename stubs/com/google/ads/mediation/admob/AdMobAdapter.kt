// Stand-in for Mobile Ads' AdMob adapter (an ad service, not rebuilt): only its class names the
// network extras of a request.
package com.google.ads.mediation.admob

class AdMobAdapter
