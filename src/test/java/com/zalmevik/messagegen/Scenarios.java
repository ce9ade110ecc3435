/*
 * Runs inside the framework, as a fragment of the plug-in: what the workbench would do around the
 * plug-in's command, and a robot that answers the dialogs from the display thread.
 */
package com.zalmevik.messagegen;

import com.zalmevik.messagegen.util.console.Console;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.progress.UIJob;
import org.osgi.framework.FrameworkUtil;

/**
 * Static state lasts as long as the framework. The shell and the job listener are set up once
 * across all tests.
 */
public class Scenarios {

	// the answers of the overwrite question, by the index the handlers read
	private static final String[] ANSWERS = { IDialogConstants.YES_LABEL, IDialogConstants.YES_TO_ALL_LABEL,
			IDialogConstants.NO_LABEL, IDialogConstants.NO_TO_ALL_LABEL, IDialogConstants.CANCEL_LABEL };

	private static Shell window;

	/**
	 * A new workspace: the message project "messages" with the example's files and the plug-in's
	 * templates, the Java project "server" with its src folder and the plain project "client".
	 */
	public static void setUp(String example) throws Exception {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// Only the first call creates the shell, the job listener and the autobuild setting.
		// Projects are rebuilt on every call.
		if (window == null) {
			window = new Shell(Display.getDefault());
			// the workbench hands UI jobs, such as the console's, its display
			Job.getJobManager().addJobChangeListener(new JobChangeAdapter() {
				@Override
				public void scheduled(IJobChangeEvent event) {
					if (event.getJob() instanceof UIJob && ((UIJob) event.getJob()).getDisplay() == null) {
						((UIJob) event.getJob()).setDisplay(window.getDisplay());
					}
				}
			});
			IWorkspaceDescription description = workspace.getDescription();
			// With autobuild off no build jobs are scheduled, so the idle wait in run is not held
			// up by them.
			description.setAutoBuilding(false);
			workspace.setDescription(description);
		}
		// Contents are deleted too, so the previous test's files leave the disk.
		for (IProject project : workspace.getRoot().getProjects()) {
			project.delete(true, true, null);
		}

		IProject messages = createProject("messages");
		for (File file : new File(example).listFiles()) {
			messages.getFile(file.getName()).create(new FileInputStream(file), true, null);
		}
		// The plug-in's .ftl files keep their bundle path inside messages; their folders are made
		// first.
		Enumeration<URL> templates = FrameworkUtil.getBundle(Scenarios.class).findEntries("resource", "*.ftl", true);
		for (URL template : Collections.list(templates)) {
			createFolder((IFolder) messages.getFile(template.getPath()).getParent());
			messages.getFile(template.getPath()).create(template.openStream(), true, null);
		}

		IProject server = createProject("server");
		IProjectDescription description = server.getDescription();
		// server is a Java project with src as its only source folder and bin as output. client
		// stays a plain project.
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		server.setDescription(description, null);
		server.getFolder("src").create(true, true, null);
		JavaCore.create(server).setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(server.getFolder("src").getFullPath()) },
				server.getFolder("bin").getFullPath(), null);

		createProject("client");
	}

	/**
	 * Parents are created first, since a folder can only be created inside an existing one. The
	 * project itself is never created here.
	 */
	private static void createFolder(IFolder folder) throws Exception {
		if (!folder.exists()) {
			if (folder.getParent() instanceof IFolder) {
				createFolder((IFolder) folder.getParent());
			}
			folder.create(true, true, null);
		}
	}

	private static IProject createProject(String name) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		return project;
	}

	/**
	 * Runs the plug-in's command on a selected resource, as the workbench does from the popup menu.
	 * 
	 * @param selected
	 *            the workspace path of the selected resource
	 * @param ticks
	 *            per dialog title, the boxes to tick ("bean,message,handler") before OK is pressed;
	 *            a dialog not named is cancelled; null leaves the dialogs to the user
	 * @param answers
	 *            the overwrite questions' answers in turn, as indexes of ANSWERS; Cancel when none is left
	 * @return "dialogs" and "questions" that opened, and what the plug-in's console received
	 */
	public static Map<String, String> run(String selected, Map<String, String> ticks, int[] answers) throws Exception {
		Display display = window.getDisplay();
		// Files the tests wrote through java.nio stay unknown to the workspace until it is
		// refreshed.
		ResourcesPlugin.getWorkspace().getRoot().refreshLocal(IResource.DEPTH_INFINITE, null);
		// Only console text written during this run is returned.
		int consoleStart = console().length();
		List<String> dialogs = new ArrayList<String>();
		List<String> questions = new ArrayList<String>();
		LinkedList<Integer> answered = new LinkedList<Integer>();
		for (int answer : answers) {
			answered.add(answer);
		}
		boolean[] running = { true };
		if (ticks != null) {
			// The robot polls every 50 ms and reschedules itself until execute returns. Timers
			// fire only while this thread dispatches events.
			display.timerExec(50, new Runnable() {
				@Override
				public void run() {
					if (!running[0]) {
						return;
					}
					display.timerExec(50, this);
					for (Shell shell : display.getShells()) {
						// a person answers a shell shown a moment ago, once
						if (shell.getData("shown") == null) {
							shell.setData("shown", System.currentTimeMillis());
						}
						// A shell is stamped when first seen. It is answered once, only while
						// visible and at least 300 ms after that stamp.
						if (!shell.isVisible() || shell.getData("answered") != null
								|| System.currentTimeMillis() - (Long) shell.getData("shown") < 300) {
							continue;
						}
						shell.setData("answered", true);
						if (shell.getData() instanceof MessageDialog) {
							// A question takes the next queued answer, or Cancel (index 4) once
							// the queue is empty. What is recorded is the text of its labels.
							questions.add(press(shell, ANSWERS[answered.isEmpty() ? 4 : answered.poll()], ""));
						} else if (shell != window) {
							dialogs.add(shell.getText());
							String boxes = ticks.get(shell.getText());
							press(shell, boxes == null ? "取消" : "确定", boxes == null ? "" : boxes);
						}
					}
				}
			});
		}

		IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(selected);
		EvaluationContext context = new EvaluationContext(null, resource);
		context.addVariable("selection", new StructuredSelection(resource));
		context.addVariable("activeShell", window);
		// These are the variables the workbench supplies. HandlerUtil reads the selection and the
		// active shell from this context.
		command().execute(new ExecutionEvent(null, new HashMap<String, String>(), null, context));
		// The robot's next tick returns without rescheduling itself.
		running[0] = false;

		// what the workbench's display loop does meanwhile: run the UI jobs
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				if (Job.getJobManager().isIdle()) {
					break;
				}
				Thread.sleep(10);
			}
		}
		Map<String, String> result = new HashMap<String, String>();
		result.put("dialogs", String.join("\n", dialogs));
		result.put("questions", String.join("\n", questions));
		result.put("console", console().substring(consoleStart));
		return result;
	}

	// the command's handler, as plugin.xml declares it
	private static IHandler command() throws Exception {
		// Each call creates a new handler instance from the command's defaultHandler.
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.commands")) {
			if ("com.zalmevik.messagegen.genMessage".equals(element.getAttribute("id"))) {
				return (IHandler) element.createExecutableExtension("defaultHandler");
			}
		}
		throw new IllegalStateException("no command in plugin.xml");
	}

	/**
	 * Returns an empty string while the plug-in has not created its console.
	 */
	private static String console() {
		for (IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
			if (Console.CONSOLE_NAME.equals(console.getName())) {
				return ((MessageConsole) console).getDocument().get();
			}
		}
		return "";
	}

	/**
	 * Ticks the check boxes whose text holds one of the given words, then presses the button.
	 * 
	 * @return the texts of the labels
	 */
	private static String press(Shell shell, String button, String boxes) {
		// Controls are gathered depth-first, so label texts join in child order.
		List<Control> controls = new ArrayList<Control>();
		collect(shell, controls);
		String labels = "";
		Button pressed = null;
		for (Control control : controls) {
			if (control instanceof Label) {
				labels += ((Label) control).getText();
			} else if (control instanceof Button) {
				// Empty words are skipped because every text contains "". An empty boxes string
				// splits to [""].
				for (String box : boxes.split(",")) {
					if ((control.getStyle() & SWT.CHECK) != 0 && !box.isEmpty() && ((Button) control).getText().contains(box)) {
						((Button) control).setSelection(true);
					}
				}
				// The button is matched by its exact text, e.g. 确定 or one of ANSWERS.
				if (button.equals(((Button) control).getText())) {
					pressed = (Button) control;
				}
			}
		}
		// Firing Selection runs the button's listeners as a click would.
		pressed.notifyListeners(SWT.Selection, new Event());
		return labels;
	}

	/**
	 * Every descendant is collected, each parent before its children.
	 */
	private static void collect(Composite parent, List<Control> controls) {
		for (Control control : parent.getChildren()) {
			controls.add(control);
			if (control instanceof Composite) {
				collect((Composite) control, controls);
			}
		}
	}
}
