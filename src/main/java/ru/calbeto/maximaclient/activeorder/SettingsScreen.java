/*
 * Shows the settings page with a nested permissions-info section. The section picks the page
 * onRefresh requests (7 or 34), showPermissionsInfo switches into it and refreshes, and back from
 * it returns to Settings. As a LabelSource it supplies the privacy policy address and the
 * permissions option name from string resources.
 */
package ru.calbeto.maximaclient.activeorder;

import ru.calbeto.maximaclient.event.IndexEnvelope;
import ru.calbeto.maximaclient.b.a.LabelSource;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.order.state.ScreenLevel;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.service.ServiceProxy;

public class SettingsScreen extends Screen implements LabelSource {
    Section section =Section.Settings;

    public SettingsScreen(ScreenController l, Screen parent) {
        super(l, parent);
        theme=ScreenLevel.Light;
    }

    @Override
    public String getTitle() {
        return navigator.getTheme().getString(R.string.privacy_policy_url);
    }

    @Override
    public String getSubtitle() {
        return navigator.getTheme().getString(R.string.option_name__permissions_info);
    }

    @Override
    public int getCode() {
        return 0;
    }

    @Override
    public void onEnter() {
        // Entering always requests page 7, whatever section is set.
        ServiceProxy.getInstance().sendPacket(new IndexEnvelope(7));
    }

    @Override
    public void onRefresh() {
        switch(section){
            case Settings:
                ServiceProxy.getInstance().sendPacket(new IndexEnvelope(7));
                break;
            case PermissionsInfo:
                ServiceProxy.getInstance().sendPacket(new IndexEnvelope(34));
                break;
        }
    }

    /**
     * Back from permissions info switches section without a refresh and consumes the press; from
     * Settings the base screen handles it.
     */
    @Override
    public boolean onBackPressed() {
        boolean rc = false;
        switch (section) {
            case PermissionsInfo:
                section= Section.Settings;
                rc=true;
                break;
            default:
                rc= super.onBackPressed();

        }
        return rc;
    }

    public void showPermissionsInfo() {
        section= Section.PermissionsInfo;
        navigator.refreshState(this);
    }

    enum Section{
        Settings,
        PermissionsInfo
    }
}
