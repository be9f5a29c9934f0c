package com.lanmetra.thechurchapp.dataObjects;

import androidx.databinding.BaseObservable;

/** The connection bar's state, observed by the views bound to it. */
public class ConnectionBarData extends BaseObservable {
    private boolean visible;
    private boolean expanded;
    private boolean expandable;
    private String text;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
