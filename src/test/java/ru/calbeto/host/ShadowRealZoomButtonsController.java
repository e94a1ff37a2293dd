// Host limitation worked around: Robolectric's built-in ShadowZoomButtonsController turns the
// constructor of android.widget.ZoomButtonsController into a no-op, so its mControls, mContainer
// and mHandler stay null and the real methods that osmdroid 4.3's MapView calls on every zoom
// (setZoomInEnabled/setZoomOutEnabled from MapController.setZoom, setVisible on touch and detach)
// throw NullPointerException. Registering this empty shadow for the same class (robolectric.properties
// `shadows=`) replaces the built-in one, so the framework's own ZoomButtonsController code runs
// (it inflates the framework's zoom_container layout, which works under Robolectric SDK 35).
// Side effect: Shadows.shadowOf(ZoomButtonsController) no longer works (nothing here uses it).
package ru.calbeto.host;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implements;

@Implements(ZoomButtonsController.class)
public class ShadowRealZoomButtonsController {
}
