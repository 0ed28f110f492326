/*
 * Callback for a tapped station, set on StationsViewPagerAdapter and called by its pages.
 */
package com.soldelia.baseradio.interfaces;

import com.soldelia.baseradio.models.Station;

public interface OnStationPlayListener {
    void onStationPlay(Station station);
}
