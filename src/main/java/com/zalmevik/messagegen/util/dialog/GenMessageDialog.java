/*
 * Shows an SWT dialog where the user ticks which of three artefacts (message, handler class,
 * message bean) to generate, then hands that choice to a GenFileHandler. open() builds the
 * widgets, places the window near the mouse pointer and runs a local event loop until the window
 * is disposed. Confirming passes the parent shell, the selection, the config and the three
 * checkbox states to the handler, then closes; cancelling only closes.
 */
package com.zalmevik.messagegen.util.dialog;

import com.zalmevik.messagegen.util.config.GenMessageConfig;
import com.zalmevik.messagegen.util.handler.GenFileHandler;

import java.awt.MouseInfo;
import java.awt.Point;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 消息生成对话框
 */
public class GenMessageDialog extends Dialog {

	protected Object result;
	protected Shell shlCreateJavaFiles;
	private Button cb_message;
	private Button cb_handler;
	private Button cb_bean;
	private Group group;
	private GenFileHandler handler;
	/**
	 * Keeps the parent shell passed to the constructor; the handler receives this, not the
	 * dialog's own window.
	 */
	private Shell shell;
	private ISelection selection;

	private GenMessageConfig genMessageConfig;

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 * @param style
	 */
	public GenMessageDialog(Shell parent, ISelection selection,
			GenMessageConfig genMessageConfig, int style,
			GenFileHandler handler) {
		super(parent, style);
		this.handler = handler;
		shell = parent;
		this.selection = selection;
		this.genMessageConfig = genMessageConfig;
		// The config name is stored as the dialog text, which createContents copies onto the
		// window title.
		setText(genMessageConfig.getName());
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open() {
		// Widgets are rebuilt on every open call and must exist before the window can be
		// positioned.
		createContents();
		Display display = getParent().getDisplay();
		Point mousePoint = MouseInfo.getPointerInfo().getLocation();
		// Offsets the window 150 pixels up and left of the pointer, e.g. a pointer at (500, 400)
		// places it at (350, 250).
		shlCreateJavaFiles.setLocation((int) mousePoint.getX() - 150,
				(int) mousePoint.getY() - 150);
		shlCreateJavaFiles.open();
		shlCreateJavaFiles.layout();
		// Blocks until the window is disposed by OK, Cancel or closing it; readAndDispatch returns
		// false when no events are pending, so the thread sleeps instead of spinning.
		while (!shlCreateJavaFiles.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shlCreateJavaFiles = new Shell(getParent(), getStyle());
		shlCreateJavaFiles.setSize(450, 300);
		shlCreateJavaFiles.setText(getText());

		Label lb_title = new Label(shlCreateJavaFiles, SWT.NONE);
		lb_title.setBounds(27, 30, 62, 12);
		lb_title.setText("消息文件");

		group = new Group(shlCreateJavaFiles, SWT.NONE);
		group.setText("自动生成");
		group.setBounds(27, 63, 361, 123);

		cb_message = new Button(group, SWT.CHECK);
		cb_message.setBounds(10, 23, 242, 16);
		cb_message.setText("自动生成message");

		cb_handler = new Button(group, SWT.CHECK);
		cb_handler.setBounds(10, 59, 242, 16);
		cb_handler.setText("自动生成handler类");

		cb_bean = new Button(group, SWT.CHECK);
		cb_bean.setBounds(10, 95, 242, 16);
		cb_bean.setText("自动生成消息bean");

		Label lb_file = new Label(shlCreateJavaFiles, SWT.NONE);
		lb_file.setBounds(89, 30, 235, 12);
		lb_file.setText(genMessageConfig.getMessagePool());

		Button btn_ok = new Button(shlCreateJavaFiles, SWT.NONE);
		btn_ok.addSelectionListener(new CreateJavaFileDialogSelection());
		btn_ok.setBounds(110, 202, 72, 22);
		btn_ok.setText("确定");

		Button btn_cancel = new Button(shlCreateJavaFiles, SWT.NONE);
		btn_cancel.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				shlCreateJavaFiles.close();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		btn_cancel.setBounds(263, 202, 72, 22);
		btn_cancel.setText("取消");

	}

	class CreateJavaFileDialogSelection extends SelectionAdapter {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// States are passed in the order bean, handler, message, the reverse of the on-screen
			// order, so the handler must index the array accordingly.
			handler.action(shell, selection, genMessageConfig, new Object[] {
					cb_bean.getSelection(), cb_handler.getSelection(),
					cb_message.getSelection() });
			shlCreateJavaFiles.close();
		}
	}

}
