// Stand-in for AppsFlyer's mediation networks (not served): the ones the plugin names.
package com.appsflyer.adrevenue.adnetworks.generic

enum class MediationNetwork {
    googleadmob, applovinmax, Yandex, fyber, ironsource, appodeal, Admost, Unity, chartboost, Topon, Tradplus,
    customMediation,
}
