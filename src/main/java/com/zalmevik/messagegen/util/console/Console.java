/*
 * Prints lines to a single Eclipse console named "messagegen". Each call looks it up by name in
 * the console manager, registering it on first use, then writes through a short-lived stream that
 * brings the console forward.
 */
package com.zalmevik.messagegen.util.console;

import java.io.IOException;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * 输出到Eclipse控制台
 */
public class Console {

	public static final String CONSOLE_NAME = "messagegen";

	public static void consolePrintln(String message) {
		MessageConsoleStream stream = findConsole().newMessageStream();
		// 输出时显示控制台
		stream.setActivateOnWrite(true);
		stream.println(message);
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 查找插件的控制台，没有时新建
	private static synchronized MessageConsole findConsole() {
		// Synchronized so that two first calls cannot each register a console of the same name.
		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
		for (IConsole console : manager.getConsoles()) {
			if (CONSOLE_NAME.equals(console.getName())) {
				return (MessageConsole) console;
			}
		}
		MessageConsole console = new MessageConsole(CONSOLE_NAME, null);
		manager.addConsoles(new IConsole[] { console });
		return console;
	}
}
