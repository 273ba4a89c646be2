/*
 * Supplies a map marker's info window as a SiteOverlayView for one site and forwards clicks on it
 * to an outer listener. The view is built on the first request and reused afterwards, so every
 * marker using this adapter shows the same site.
 */
package com.cymelia.mobileprint;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.cymelia.mobileprint.models.site.Site;

import controls.SiteOverlayView;

public class SiteInfoWindowAdapter implements  SiteDetailsListener, GoogleMap.InfoWindowAdapter {

	private Context context;

	private Site site;

	SiteOverlayView infoView;

	private SiteDetailsListener listener;

	public SiteInfoWindowAdapter(Context context, Site site,
			SiteDetailsListener listener) {
		this.context = context;
		this.site = site;
		this.listener = listener;
	}

	@Override
	public View getInfoContents(Marker arg0) {
		// getInfoWindow always returns a view, so the map uses that and never falls back to this
		// method.
		return null;
	}

	@Override
	public View getInfoWindow(Marker arg0) {
		return createInfoView();
	}

	private SiteOverlayView createInfoView() {

		if (infoView == null) {

			infoView = new SiteOverlayView(context, 0, this);

			infoView.setSite(site);

		}

		return infoView;
	}

	@Override
	public void onSiteClick(SiteOverlayView view, Site site) {
		
		// Clicks are dropped when no listener was given.
		if (listener != null) {
			
			listener.onSiteClick(view, site);
		}

	}

}
