/* Stand-in of the host platform (kd.bos): a tab control with its pages. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {

    private final List<String> pages;
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    /** Host side: the first page is shown first. */
    public Tab(String key, IFormView view, List<String> pages) {
        super(key, view);
        this.pages = new ArrayList<>(pages);
        this.currentTab = pages.isEmpty() ? null : pages.get(0);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    /** Key of the shown page. */
    public String getCurrentTab() {
        return currentTab;
    }

    /** Host side: the user selects a page; the listeners get the event. */
    public void select(String pageKey) {
        if (!pages.contains(pageKey)) {
            throw new IllegalArgumentException("tab " + getKey() + " has no page " + pageKey);
        }
        currentTab = pageKey;
        TabSelectEvent evt = new TabSelectEvent(this, pageKey);
        for (TabSelectListener listener : new ArrayList<>(tabSelectListeners)) {
            listener.tabSelected(evt);
        }
    }
}
