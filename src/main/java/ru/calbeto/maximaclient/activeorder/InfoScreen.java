/*
 * Shows a light-themed information page whose content is requested as page 36 on entry. As a
 * LabelSource it reports the url field as its title and the title field as its subtitle. Both
 * values come from the constructor and are not changed afterwards.
 */
package ru.calbeto.maximaclient.activeorder;

import ru.calbeto.maximaclient.event.IndexEnvelope;
import ru.calbeto.maximaclient.b.a.LabelSource;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.order.state.ScreenLevel;
import ru.calbeto.maximaclient.service.ServiceProxy;

public class InfoScreen extends Screen implements LabelSource {
    String title;
    String url;

    public InfoScreen(ScreenController l, Screen parent, String title, String url) {
        super(l, parent);
        theme=ScreenLevel.Light;
        this.title=title;
        this.url=url;
    }

    @Override
    public String getTitle() {
        return url;
    }

    @Override
    public String getSubtitle() {
        return title;
    }

    @Override
    public int getCode() {
        return 0;
    }

    @Override
    public void onEnter() {
        ServiceProxy.getInstance().sendPacket(new IndexEnvelope(36));
    }
}
