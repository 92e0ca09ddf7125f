/*
 * An Eclipse view that shows a block of text in one bordered, scrollable, read-only text box that
 * fills its parent.
 */
package com.calremex.converter.view;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

public class ConsoleLogView extends ViewPart {
    public static final String ID = "com.calremex.converter.view.ConsoleLogView";
    private Text text = null;

    @Override
    public void createPartControl(Composite parent) {
        parent.setLayout(new FillLayout(SWT.HORIZONTAL));
        text = new Text(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY);
    }

    @Override
    public void setFocus() {
        text.setFocus();
    }

    public void showLogText(String logText) {
        // This replaces the whole contents rather than appending to them. It only works after
        // createPartControl has run; before that, text is still null.
        text.setText(logText);
    }
}
