// Stand-in for the Tinkoff acquiring SDK (payment service), which no registry reachable here serves: ru.tinkoff.acquiring.sdk.R.
// The app looks up views of its own layouts through these ids, so each aliases the app's id of the same name.
package ru.tinkoff.acquiring.sdk;

public final class R {
    public static final class id {
        public static int icon = ru.calbeto.maximaclient.org458.disp2.R.id.icon;
        public static int text = ru.calbeto.maximaclient.org458.disp2.R.id.text;
        public static int title = ru.calbeto.maximaclient.org458.disp2.R.id.title;
    }
}
