/*
 * Wraps a GFTGrid in a ScrollPanel inside a SimplePanel holder, which becomes the composite's root
 * widget; the scroll panel stays reachable so callers can size or scroll it.
 */
package com.rennero.raymedi.common.trans.client;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.SimplePanel;

/** A GFTGrid in a scrolling panel. */
public class GFTScrollGrid extends Composite {

    private final GFTGrid grid;
    private final ScrollPanel mainPanel = new ScrollPanel();

    public GFTScrollGrid(GFTGrid grid) {
        this.grid = grid;
        mainPanel.add(grid);
        SimplePanel holder = new SimplePanel();
        holder.add(mainPanel);
        // The holder, not the scroll panel, becomes the root; initWidget must run in the
        // constructor before the composite is used.
        initWidget(holder);
    }

    public void setGridBackGroundColor(String color) {
        // Colors the grid element itself, not the scrolling panel around it.
        grid.getElement().getStyle().setBackgroundColor(color);
    }

    public ScrollPanel getMainPanel() {
        return mainPanel;
    }
}
