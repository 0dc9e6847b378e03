/*
 * Builds a bar of F1..F12 buttons and hands each chosen key's prgValue to the subclass through
 * handleFunctionKey. displayName sets the level and adds a button for each key that has a name. A
 * page-wide preview handler maps a pressed F-key to the same prgValue, using the level last set.
 * The level is 0 until displayName is first called.
 */
package com.rennero.raymedi.common.gwt.client;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.i18n.client.Dictionary;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HorizontalPanel;

/**
 * The function-key bar of a screen. The names of the keys come from the host page's
 * "FunctionKeys" dictionary ("screenCode.prgValue": name); key F1..F12 of level n runs
 * prgValue n*12+1..n*12+12, pressed or clicked.
 */
public abstract class FunctionKeyHandler extends Composite {

    private String screenCode;
    private GearsUtil dbReader;
    private RemoteServerWrite serverWrite;
    private String transactionMode;
    private int level = 0;
    private final HorizontalPanel keyBar = new HorizontalPanel();

    public FunctionKeyHandler(String screenCode, GearsUtil dbReader,
            RemoteServerWrite serverWrite, String transactionMode) {
        this.screenCode = screenCode;
        this.dbReader = dbReader;
        this.serverWrite = serverWrite;
        this.transactionMode = transactionMode;
        keyBar.setStyleName("fkey-bar");
        initWidget(keyBar);
        Event.addNativePreviewHandler(new Event.NativePreviewHandler() {
            public void onPreviewNativeEvent(Event.NativePreviewEvent event) {
                NativeEvent e = event.getNativeEvent();
                // F1 gives 1 and F12 gives 12; any other key falls outside 1..12 and is ignored.
                // Example: at level 1, F3 runs prgValue 1*12+3 = 15.
                int key = e.getKeyCode() - KeyCodes.KEY_F1 + 1;
                // The browser's default action is cancelled only for a named key while the bar is
                // attached. F-keys without a name keep their normal behavior.
                if (event.getTypeInt() == Event.ONKEYDOWN && key >= 1 && key <= 12 && isAttached()
                        && keyName(level * 12 + key) != null) {
                    e.preventDefault();
                    handleFunctionKey(level * 12 + key);
                }
            }
        });
    }

    public abstract void handleFunctionKey(int prgValue);

    public void displayName(int level) {
        this.level = level;
        keyBar.clear();
        for (int key = 1; key <= 12; key++) {
            final int prgValue = level * 12 + key;
            String name = keyName(prgValue);
            if (name != null) {
                Button button = new Button("F" + key + " " + name, new ClickHandler() {
                    public void onClick(ClickEvent event) {
                        handleFunctionKey(prgValue);
                    }
                });
                button.setStyleName("fkey-button");
                keyBar.add(button);
            }
        }
    }

    private String keyName(int prgValue) {
        try {
            Dictionary keys = Dictionary.getDictionary("FunctionKeys");
            return keys.keySet().contains(screenCode + "." + prgValue) ? keys.get(screenCode + "." + prgValue) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
