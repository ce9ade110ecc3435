/*
 * Handles the popup command on a workspace file. It reads genmessage.xml from the root of the
 * selected file's project and turns each config element into a GenMessageConfig. For each config
 * of type "java" or "as", it builds the matching file handler and opens a modal GenMessageDialog
 * with it, but only when that handler's loadFtl accepts the selection. Configs are handled in the
 * order their elements appear in the file. A missing settings file is reported on the plug-in
 * console and opens no dialog.
 */
package com.zalmevik.messagegen.command;

import com.zalmevik.messagegen.util.config.GenMessageConfig;
import com.zalmevik.messagegen.util.console.Console;
import com.zalmevik.messagegen.util.dialog.GenMessageDialog;
import com.zalmevik.messagegen.util.handler.imp.GenAsFileHandler;
import com.zalmevik.messagegen.util.handler.imp.GenJavaFileHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 消息文件右键菜单：读取项目的生成配置，每个配置打开一个生成对话框
 */
public class GenMessageCommandHandler extends AbstractHandler {

	// 项目根目录下的生成配置文件
	private static final String CONFIG_FILE = "genmessage.xml";

	@Override
	public Object execute(ExecutionEvent event) {
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		Shell shell = HandlerUtil.getActiveShell(event);
		// Only the first element of a structured selection counts. Any other selection, or a first
		// element that is not a file (a folder, say), ends the command without a message.
		if (!(selection instanceof StructuredSelection)) {
			return null;
		}
		Object obj = ((StructuredSelection) selection).getFirstElement();
		if (!(obj instanceof IFile)) {
			return null;
		}

		// The settings are looked up at the project root, not beside the selected file; getFile
		// only makes a handle, hence the exists check.
		IFile configFile = ((IFile) obj).getProject().getFile(CONFIG_FILE);
		if (!configFile.exists()) {
			Console.consolePrintln("生成配置不存在:" + configFile.getFullPath().toOSString());
			return null;
		}

		for (GenMessageConfig config : loadConfigs(configFile)) {
			// Types compare exactly, so "Java" or an empty type is skipped without notice. The
			// same config object goes to both the handler and the dialog.
			if ("java".equals(config.getType())) {
				GenJavaFileHandler handler = new GenJavaFileHandler(config);
				// When loadFtl refuses, only this config is skipped; later configs still get their
				// dialogs.
				if (handler.loadFtl(selection)) {
					new GenMessageDialog(shell, selection, config, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL, handler).open();
				}
			} else if ("as".equals(config.getType())) {
				GenAsFileHandler handler = new GenAsFileHandler(config);
				if (handler.loadFtl(selection)) {
					new GenMessageDialog(shell, selection, config, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL, handler).open();
				}
			}
		}
		return null;
	}

	// 读取生成配置，config的属性名即GenMessageConfig的属性名
	private List<GenMessageConfig> loadConfigs(IFile configFile) {
		List<GenMessageConfig> configs = new ArrayList<GenMessageConfig>();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 不解析外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// A parser that lacks any of these features throws ParserConfigurationException here.
			// The catch below only prints its stack trace, so no configs load and nothing reaches
			// the console.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document;
			try (InputStream is = configFile.getContents()) {
				document = builder.parse(is);
			}

			// The search covers the whole document in document order, so config elements may sit
			// at any depth.
			NodeList nodes = document.getElementsByTagName("config");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element) nodes.item(i);
				GenMessageConfig config = new GenMessageConfig();
				config.setName(element.getAttribute("name"));
				config.setType(element.getAttribute("type"));
				config.setFtlPath(element.getAttribute("ftlPath"));
				config.setRootPath(element.getAttribute("rootPath"));
				config.setBeanProjectName(element.getAttribute("beanProjectName"));
				config.setMessageProjectName(element.getAttribute("messageProjectName"));
				config.setHandlerProjectName(element.getAttribute("handlerProjectName"));
				config.setMessagePool(element.getAttribute("messagePool"));
				config.setMessagePoolPath(element.getAttribute("messagePoolPath"));
				// The split is on commas as written, with no trimming: "bean, message" gives
				// "bean" and " message", and an absent attribute gives one empty entry.
				config.setGenMessageTypes(Arrays.asList(element.getAttribute("genMessageTypes").split(",")));
				config.setGenHandlerTypes(Arrays.asList(element.getAttribute("genHandlerTypes").split(",")));
				configs.add(config);
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
			Console.consolePrintln(e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			Console.consolePrintln(e.toString());
		} catch (CoreException e) {
			e.printStackTrace();
			Console.consolePrintln(e.toString());
		}
		// Every caught failure happens before the loop, so on error the list comes back empty
		// rather than partial.
		return configs;
	}
}
