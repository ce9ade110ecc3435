/*
 * Generates Java source from message-definition XML inside the Eclipse workspace, using FreeMarker
 * templates loaded from a folder in the plugin bundle. action walks the selected workspace files
 * and loads each one with a MessageXMLLoader. Depending on three flags it renders bean, message
 * and handler classes into the projects named by GenMessageConfig, asking before it overwrites an
 * existing unit. It then merges that file's messages into a message.xml registry in the pool
 * project, kept sorted by id, and regenerates the pool class from the whole registry. The
 * FreeMarker configuration built in the constructor is the state every generator shares.
 */
package com.zalmevik.messagegen.util.handler;

import com.zalmevik.messagegen.bean.Bean;
import com.zalmevik.messagegen.bean.Catalog;
import com.zalmevik.messagegen.bean.Field;
import com.zalmevik.messagegen.bean.Message;
import com.zalmevik.messagegen.loader.MessageXMLLoader;
import com.zalmevik.messagegen.util.config.GenMessageConfig;
import com.zalmevik.messagegen.util.console.Console;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Subclasses only choose the template subfolder through the constructor argument; the generation
 * flow and the protected string helpers are inherited as they are.
 */
public abstract class AbsGenFileHandler implements GenFileHandler {

	/**
	 * Shared by every generator below; all templates are looked up relative to the one directory
	 * set in the constructor.
	 */
	private Configuration cfg;

	/**
	 * Symbolic name passed to Platform.getBundle; if no bundle has this name, that call returns
	 * null and template lookup cannot be set up.
	 */
	private String pluginId = "com.zalmevik.messagegen";

	/**
	 * Template names are resolved against the template directory; fileSuffix is appended to
	 * generated class names to form compilation-unit names.
	 */
	private String beanFtl = "Bean.ftl";
	private String messageFtl = "Message.ftl";
	private String handlerFtl = "Handler.ftl";
	private String messagePoolFtl = "MessagePool.ftl";
	private String fileSuffix = ".java";

	/**
	 * Bundle-relative root of the template folders; the constructor appends the subfolder and a
	 * trailing slash.
	 */
	private static String ftl_root_path = "./resource/";

	/**
	 * For a subfolder argument "x" the bundle path searched is "./resource/x/".
	 */
	public AbsGenFileHandler(String ftlPath) {
		try {
			cfg = new Configuration();
			cfg.setDefaultEncoding("UTF-8");
			Bundle bundle = Platform.getBundle(pluginId);
			URL url = FileLocator.find(bundle, new Path(ftl_root_path + ftlPath + "/"), null);
			// FileLocator.find yields a bundle URL, and toFileURL turns it into a file: URL,
			// extracting the content if needed, because setDirectoryForTemplateLoading needs a
			// real directory.
			url = FileLocator.toFileURL(url);
			File path = new File(url.getPath());
			cfg.setDirectoryForTemplateLoading(path);
			cfg.setObjectWrapper(new DefaultObjectWrapper());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing unless the selection is a non-empty StructuredSelection; each selected element
	 * that is a workspace file is processed on its own.
	 */
	public void action(Shell shell, ISelection selection, GenMessageConfig config, Object[] parameters) {
		if (selection == null) {
			return;
		}

		if (!(selection instanceof StructuredSelection)) {
			return;
		}

		if (selection.isEmpty()) {
			return;
		}

		// parameters must hold at least three Boolean values in this order: bean, handler,
		// message; each is unboxed by the cast.
		boolean genBean = (boolean) parameters[0];
		boolean genHandler = (boolean) parameters[1];
		boolean genMessage = (boolean) parameters[2];

		Iterator<Object> iter = ((StructuredSelection) selection).iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();
			// Only workspace file resources are handled; folders, projects and other selected
			// objects are skipped without notice.
			if (obj instanceof org.eclipse.core.internal.resources.File) {
				org.eclipse.core.internal.resources.File file = (org.eclipse.core.internal.resources.File) obj;
				// A fresh loader per file keeps beans and messages from different selected files
				// apart.
				MessageXMLLoader loader = new MessageXMLLoader();
				loader.load(file.getLocation().toString());

				// Beans come before messages and handlers, so the bean classes that message
				// imports point to are written first.
				if (genBean) {
					genBean(file, loader, config, shell);
				}

				if (genMessage) {
					genMessage(file, loader, config, shell);
				}

				if (genHandler) {
					genHandler(file, loader, config, shell);
				}

				// Not governed by any flag: the registry and pool class are refreshed for every
				// processed file, even when all three flags are false.
				genMessagePool(file, loader, config);
			}
		}
	}

	private void genMessagePool(org.eclipse.core.internal.resources.File file, MessageXMLLoader loader, GenMessageConfig config) {
		try {
			// getMessagePoolPath is used here as a project name, not a file path.
			IProject project = file.getWorkspace().getRoot().getProject(config.getMessagePoolPath());
			IJavaProject javaProject = JavaCore.create(project);

			// A missing src folder is created (force and local both true) so the package fragment
			// root lookup below has a folder to resolve.
			IFolder srcFolder = javaProject.getProject().getFolder("src");
			if (!srcFolder.exists()) {
				srcFolder.create(true, true, null);
			}

			// The registry is seeded with an empty messages root on first use, so registerMessage
			// always has a document element to add to.
			IFile configFile = srcFolder.getFile("message.xml");
			if (!configFile.exists()) {
				byte[] bytes = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r<messages>\r</messages>".getBytes("UTF-8");
				ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
				configFile.create(stream, true, new NullProgressMonitor());
				stream.close();
			}

			// Registration must come first, because createIncludeFile reads the updated
			// message.xml back to build the pool class.
			registerMessage(configFile, loader.getMessages(), config);

			// For a pool name "com.a.pool.MessagePool" the package is "com.a.pool" and the class
			// file is MessagePool.java.
			String messagePoolPath = getPath(config.getMessagePool());
			IPackageFragmentRoot packageFragmentRoot = javaProject.findPackageFragmentRoot(srcFolder.getFullPath());
			IPackageFragment packageFragment = packageFragmentRoot.getPackageFragment(messagePoolPath);
			if (!packageFragment.exists()) {
				packageFragmentRoot.createPackageFragment(messagePoolPath, true, null);
			}

			Template temp = cfg.getTemplate(messagePoolFtl);
			ICompilationUnit poolFile = packageFragment
					.getCompilationUnit(lastSegment(config.getMessagePool()) + ".java");
			// The existing pool class is deleted because createCompilationUnit is called with
			// force false and does not replace an existing unit.
			if (poolFile.exists()) {
				poolFile.delete(true, new NullProgressMonitor());
			}

			createIncludeFile(temp, packageFragment, configFile, config);
		} catch (CoreException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Renders one class per bean into the package "<bean package>.bean" of the bean project,
	 * prompting before each existing unit is overwritten.
	 */
	private void genBean(org.eclipse.core.internal.resources.File file, MessageXMLLoader loader, GenMessageConfig config, Shell shell) {
		try {
			IProject beanproject = file.getWorkspace().getRoot().getProject(config.getBeanProjectName());
			IJavaProject javaProject = JavaCore.create(beanproject);

			IFolder srcFolder = javaProject.getProject().getFolder("src");
			if (!srcFolder.exists()) {
				srcFolder.create(true, true, null);
			}

			Template temp = cfg.getTemplate(beanFtl);
			Iterator<Bean> iter = loader.getBeans().values().iterator();

			// Remembers a standing choice across the loop: 1 means overwrite all, 3 means skip
			// all, and the starting value 4 matches neither, so each existing unit prompts.
			int type = 4;
			while (iter.hasNext()) {
				Bean bean = iter.next();
				// The package is derived per bean, so beans from one XML file may land in
				// different packages.
				IPackageFragmentRoot packageFragmentRoot = javaProject.findPackageFragmentRoot(srcFolder.getFullPath());
				IPackageFragment packageFragment = packageFragmentRoot.getPackageFragment(bean.getPackageName() + ".bean");
				if (!packageFragment.exists()) {
					packageFragmentRoot.createPackageFragment(bean.getPackageName() + ".bean", true, null);
				}

				ICompilationUnit beanFile = packageFragment.getCompilationUnit(bean.getBeanName() + fileSuffix);

				if (beanFile.exists()) {
					if (type == 3) {
						continue;
					}
					if (type != 1) {
						// The dialog's return code is the index of the pressed button: 0 Yes, 1
						// Yes to All, 2 No, 3 No to All, 4 Cancel.
						MessageDialog dialog = new MessageDialog(shell, "Question", null, beanFile.getPath().lastSegment() + " exits.Do you wish to overwrite?",
								MessageDialog.QUESTION, new String[] { IDialogConstants.YES_LABEL, IDialogConstants.YES_TO_ALL_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.NO_TO_ALL_LABEL, IDialogConstants.CANCEL_LABEL }, 0);
						dialog.open();
						int result = dialog.getReturnCode();

						// MessageDialog.OK equals 0, the index of the Yes button, so this branch
						// overwrites just this unit.
						if (result == MessageDialog.OK) {
							beanFile.delete(false, new NullProgressMonitor());
							createBean(temp, packageFragment, bean);
						} else if (result == 1) {
							type = 1;
							beanFile.delete(false, new NullProgressMonitor());
							createBean(temp, packageFragment, bean);
						} else if (result == 2) {
							continue;
						} else if (result == 3) {
							type = 3;
							continue;
						} else if (result == 4) {
							// Cancel stops only bean generation; action still goes on to messages,
							// handlers and the pool afterwards.
							break;
						}
					} else {
						// Reached only after Yes to All; overwrites without asking.
						beanFile.delete(false, new NullProgressMonitor());
						createBean(temp, packageFragment, bean);
					}
				} else {
					createBean(temp, packageFragment, bean);
				}
			}
		} catch (CoreException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the template model with package, className, explain and fields from the bean and
	 * writes the result as <beanName>.java.
	 */
	private void createBean(Template temp, IPackageFragment packageFragment, Bean bean) {
		try {
			HashMap<String, Object> root = new HashMap<>();
			root.put("package", bean.getPackageName());
			root.put("className", bean.getBeanName());
			root.put("explain", bean.getExplain());
			root.put("fields", bean.getFields());

			Writer out = new StringWriter();
			temp.process(root, out);

			// Force is false, so this only works when the caller has removed any earlier unit with
			// that name.
			packageFragment.createCompilationUnit(bean.getBeanName() + fileSuffix,
					out.toString(), false, new NullProgressMonitor());

			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TemplateException e) {
			e.printStackTrace();
		} catch (JavaModelException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Renders a <Name>Message class into "<package>.message" of the message project for each
	 * message whose type is listed in getGenMessageTypes. It uses the same overwrite prompt as
	 * genBean, but its standing choice starts fresh here.
	 */
	private void genMessage(org.eclipse.core.internal.resources.File file, MessageXMLLoader loader, GenMessageConfig config, Shell shell) {
		try {
			IProject project = file.getWorkspace().getRoot().getProject(config.getMessageProjectName());
			IJavaProject javaProject = JavaCore.create(project);

			IFolder srcFolder = javaProject.getProject().getFolder("src");
			if (!srcFolder.exists()) {
				srcFolder.create(true, true, null);
			}

			Template temp = cfg.getTemplate(messageFtl);
			Iterator<Message> iter = loader.getMessages().iterator();

			int type = 4;
			while (iter.hasNext()) {
				Message message = iter.next();
				// Types not configured for message generation are skipped before any package is
				// created.
				if (!config.getGenMessageTypes().contains(message.getType())) {
					continue;
				}

				IPackageFragmentRoot packageFragmentRoot = javaProject.findPackageFragmentRoot(srcFolder.getFullPath());
				IPackageFragment packageFragment = packageFragmentRoot.getPackageFragment(message.getPackageName() + ".message");
				if (!packageFragment.exists()) {
					packageFragmentRoot.createPackageFragment(message.getPackageName() + ".message", true, null);
				}

				ICompilationUnit messageFile = packageFragment
						.getCompilationUnit(message.getMessageName() + "Message" + fileSuffix);
				if (messageFile.exists()) {
					if (type == 3) {
						continue;
					}

					if (type != 1) {
						MessageDialog dialog = new MessageDialog(shell, "Question", null, messageFile.getPath().lastSegment() + " exits.Do you wish to overwrite?",
								MessageDialog.QUESTION, new String[] { IDialogConstants.YES_LABEL, IDialogConstants.YES_TO_ALL_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.NO_TO_ALL_LABEL, IDialogConstants.CANCEL_LABEL }, 0);
						dialog.open();
						int result = dialog.getReturnCode();

						if (result == MessageDialog.OK) {
							messageFile.delete(false, new NullProgressMonitor());
							// The whole bean map is passed so createMessage can add imports for
							// fields typed with a generated bean.
							createMessage(temp, packageFragment, message, loader.getBeans());
						} else if (result == 1) {
							type = 1;
							messageFile.delete(false, new NullProgressMonitor());
							createMessage(temp, packageFragment, message, loader.getBeans());
						} else if (result == 2) {
							continue;
						} else if (result == 3) {
							type = 3;
							continue;
						} else if (result == 4) {
							break;
						}
					} else {
						messageFile.delete(false, new NullProgressMonitor());
						createMessage(temp, packageFragment, message, loader.getBeans());
					}
				} else {
					createMessage(temp, packageFragment, message, loader.getBeans());
				}
			}
		} catch (CoreException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the template model for one message and writes it as <messageName>Message.java; the
	 * class name given to the template is the bare message name.
	 */
	private void createMessage(Template temp, IPackageFragment packageFragment, Message message, HashMap<String, Bean> beans) {
		try {
			HashMap<String, Object> root = new HashMap<>();
			root.put("messageId", message.getId());
			root.put("package", message.getPackageName());
			root.put("className", message.getMessageName());
			root.put("explain", message.getExplain());
			root.put("fields", message.getFields());
			// Queue and server are wrapped in double quotes so the template can emit them as
			// string literals; when null the key is simply absent from the model.
			if (message.getQueue() != null) {
				root.put("messageQueue", "\"" + message.getQueue()
				+ "\"");
			}

			if(message.getServer()!=null){
				root.put("messageServer", "\"" + message.getServer() + "\"");
			}

			// A field whose class name is a bean key gets that bean's import, e.g. className "Foo"
			// for a bean in package p yields "p.bean.Foo"; the HashSet drops duplicates and gives
			// no fixed order.
			Iterator<Field> iter = message.getFields().iterator();
			HashSet<String> imports = new HashSet<>();
			while (iter.hasNext()) {
				Field field = iter.next();
				if (beans.containsKey(field.getClassName())) {
					Bean bean = beans.get(field.getClassName());
					imports.add(bean.getPackageName() + ".bean." + bean.getBeanName());
				}
			}
			root.put("imports", imports.toArray(new String[] {}));

			Writer out = new StringWriter();
			temp.process(root, out);
			packageFragment.createCompilationUnit(
					message.getMessageName() + "Message.java", out.toString(), false, new NullProgressMonitor());
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TemplateException e) {
			e.printStackTrace();
		} catch (JavaModelException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Renders a <Name>Handler class into "<package>.handler" of the handler project for each
	 * message whose type is in getGenHandlerTypes, with the same per-unit overwrite prompt as the
	 * other generators.
	 */
	private void genHandler(org.eclipse.core.internal.resources.File file, MessageXMLLoader loader, GenMessageConfig config, Shell shell) {
		try {
			IProject project = file.getWorkspace().getRoot().getProject(config.getHandlerProjectName());
			IJavaProject javaProject = JavaCore.create(project);

			IFolder srcFolder = javaProject.getProject().getFolder("src");
			if (!srcFolder.exists()) {
				srcFolder.create(true, true, null);
			}

			Template temp = cfg.getTemplate(handlerFtl);
			Iterator<Message> iter = loader.getMessages().iterator();

			int type = 4;
			while (iter.hasNext()) {
				Message message = iter.next();
				// The same handler-type filter decides which messages registerMessage adds to the
				// registry.
				if (!config.getGenHandlerTypes().contains(message.getType())) {
					continue;
				}

				IPackageFragmentRoot packageFragmentRoot = javaProject.findPackageFragmentRoot(srcFolder.getFullPath());
				IPackageFragment packageFragment = packageFragmentRoot.getPackageFragment(message.getPackageName() + ".handler");
				if (!packageFragment.exists()) {
					packageFragmentRoot.createPackageFragment(message.getPackageName() + ".handler", true, null);
				}

				ICompilationUnit handlerFile = packageFragment
						.getCompilationUnit(message.getMessageName() + "Handler" + fileSuffix);
				if (handlerFile.exists()) {
					if (type == 3) {
						continue;
					}

					if (type != 1) {
						MessageDialog dialog = new MessageDialog(shell, "Question", null, handlerFile.getPath().lastSegment() + " exits.Do you wish to overwrite?",
								MessageDialog.QUESTION,new String[] { IDialogConstants.YES_LABEL, IDialogConstants.YES_TO_ALL_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.NO_TO_ALL_LABEL, IDialogConstants.CANCEL_LABEL }, 0);
						dialog.open();
						int result = dialog.getReturnCode();

						if (result == MessageDialog.OK) {
							handlerFile.delete(false, new NullProgressMonitor());
							createHandler(temp, packageFragment, message);
						} else if (result == 1) {
							type = 1;
							handlerFile.delete(false, new NullProgressMonitor());
							createHandler(temp, packageFragment, message);
						} else if (result == 2) {
							continue;
						} else if (result == 3) {
							type = 3;
							continue;
						} else if (result == 4) {
							break;
						}
					} else {
						handlerFile.delete(false, new NullProgressMonitor());
						createHandler(temp, packageFragment, message);
					}
				} else {
					createHandler(temp, packageFragment, message);
				}
			}
		} catch (CoreException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The single import names the class that createMessage writes for this message,
	 * "<package>.message.<Name>Message", so the handler depends on that class.
	 */
	private void createHandler(Template temp, IPackageFragment packageFragment, Message message) {
		try {
			HashMap<String, Object> root = new HashMap<>();
			root.put("package", message.getPackageName());
			root.put("className", message.getMessageName());
			root.put("explain", message.getExplain());

			List<String> imports = new ArrayList<>();
			imports.add(message.getPackageName() + ".message." + message.getMessageName() + "Message");
			root.put("imports", imports);

			Writer out = new StringWriter();
			temp.process(root, out);
			packageFragment.createCompilationUnit(
					message.getMessageName() + "Handler.java", out.toString(), false, new NullProgressMonitor());
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TemplateException e) {
			e.printStackTrace();
		} catch (JavaModelException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Merges messages into the registry XML and rewrites it sorted by numeric id. Existing entries
	 * are kept and never changed; new ids get a new element with name, message class and handler
	 * class.
	 */
	private void registerMessage(IFile configFile, List<Message> messageList, GenMessageConfig config) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// no external entities in the message registry
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document;
			try (InputStream is = configFile.getContents()) {
				document = builder.parse(is);
			}
			Element root = document.getDocumentElement();
			// Maps each id to its node for lookup; with duplicate ids the map keeps the last node,
			// while every element stays in ascMessage.
			HashMap<Integer, Node> messages = new HashMap<>();
			List<Element> ascMessage = new ArrayList<>();
			// getElementsByTagName matches message elements at any depth, not only direct children
			// of the root.
			NodeList nodes = document.getElementsByTagName("message");

			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				// Each entry needs a numeric id attribute; a non-numeric value raises
				// NumberFormatException, which none of the catch blocks here handle.
				int id = Integer.parseInt(node.getAttributes().getNamedItem("id").getTextContent());
				messages.put(id, node);

				ascMessage.add((Element) node);
			}

			Iterator<Message> iter = messageList.iterator();
			while (iter.hasNext()) {
				Message message = iter.next();

				// Only messages of handler-generation types are registered, so the registry lists
				// messages that also get handlers.
				if (!config.getGenHandlerTypes().contains(message.getType())) {
					continue;
				}

				// An id already present is left as it is; if its stored name differs, both names
				// are printed to the console as a duplicate id.
				if (messages.containsKey(message.getId())) {
					Node node = messages.get(message.getId());
					String name = node.getAttributes().getNamedItem("name").getTextContent();
					if (!name.equals(message.getMessageName())) {

						Console.consolePrintln("消息编号：" + message.getId() + "重复，消息名称:" + name + "," + message.getMessageName() + "。");
					}
				} else {
					// For id 5, name Login and package p this adds message
					// "p.message.LoginMessage" and handler "p.handler.LoginHandler".
					Element element = document.createElement("message");
					element.setAttribute("id", String.valueOf(message.getId()));
					element.setAttribute("name", message.getMessageName());
					element.setAttribute("message", message.getPackageName() + ".message." + message.getMessageName()
							+ "Message");
					element.setAttribute("handler", message.getPackageName() + ".handler." + message.getMessageName()
							+ "Handler");

					ascMessage.add(element);

					// Appended for now; the rebuild below moves it into sorted position.
					root.appendChild(element);
				}
			}

			// Ids are compared as integers, so "10" sorts after "9"; Collections.sort is stable,
			// so equal ids keep their order.
			Collections.sort(ascMessage, new Comparator<Element>() {
				@Override
				public int compare(Element o1, Element o2) {
					return Integer.compare(Integer.valueOf(o1.getAttribute("id")),
							Integer.valueOf(o2.getAttribute("id")));
				}
			});

			// appendChild moves each element out of the old root, so rebuilding under a new root
			// is what applies the order; other content of the old root, such as whitespace text,
			// is dropped with it.
			Element newRootElement = document.createElement("messages");
			for (Element e : ascMessage) {
				newRootElement.appendChild(e);
			}
			// The old root is removed before the new one is added because a DOM document allows
			// only one document element.
			document.removeChild(root);
			document.appendChild(newRootElement);

			TransformerFactory transFactory = TransformerFactory.newInstance();
			Transformer transformer = transFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");

			DOMSource source = new DOMSource();
			// Only the document element is serialized; the transformer adds the XML declaration
			// with the UTF-8 encoding set above.
			source.setNode(document.getDocumentElement());
			StreamResult result = new StreamResult();
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			result.setOutputStream(outStream);
			transformer.transform(source, result);

			ByteArrayInputStream inputStream = new ByteArrayInputStream(outStream.toByteArray());
			// Writing through the workspace API (force true, keep history true) lets Eclipse see
			// the updated registry.
			configFile.setContents(inputStream, true, true, new NullProgressMonitor());

			outStream.close();
			inputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (CoreException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the registry back and renders the pool class from one Catalog per message element, in
	 * document order, which registerMessage has left sorted by id.
	 */
	private void createIncludeFile(Template temp, IPackageFragment packageFragment, IFile configFile,
			GenMessageConfig config) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// no external entities in the message registry
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document;
			try (InputStream is = configFile.getContents()) {
				document = builder.parse(is);
			}

			HashMap<String, Object> root = new HashMap<>();
			root.put("package", getPath(config.getMessagePool()));

			List<Catalog> catalogs = new ArrayList<>();
			NodeList nodes = document.getElementsByTagName("message");

			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				// Each element needs all four attributes: getNamedItem returns null for a missing
				// one, and the call on it then throws NullPointerException.
				String id = node.getAttributes().getNamedItem("id").getTextContent();
				String name = node.getAttributes().getNamedItem("name").getTextContent();
				String message = node.getAttributes().getNamedItem("message").getTextContent();
				String handler = node.getAttributes().getNamedItem("handler").getTextContent();

				Catalog catalog = new Catalog();
				catalog.setId(Integer.parseInt(id));
				catalog.setName(name);
				catalog.setMessage(message);
				catalog.setHandler(handler);

				catalogs.add(catalog);
			}
			root.put("catalogs", catalogs);

			Writer out = new StringWriter();
			temp.process(root, out);
			// The class name is the last segment of the configured pool name; the caller has
			// already deleted any earlier unit.
			packageFragment.createCompilationUnit(lastSegment(config.getMessagePool()) + fileSuffix, out.toString(), false,
					new NullProgressMonitor());
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (CoreException e) {
			e.printStackTrace();
		} catch (TemplateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the text after the last dot: "com.a.pool.MessagePool" gives "MessagePool", and a
	 * name without dots comes back whole.
	 */
	protected String lastSegment(String fileName) {
		String[] names = fileName.split("\\.");
		return names[names.length - 1];
	}

	/**
	 * Rejoins every segment but the last: "com.a.pool.MessagePool" gives "com.a.pool", and a name
	 * without dots gives an empty path. The loop prefixes each segment with a dot, so the leading
	 * dot is removed afterward.
	 */
	protected String getPath(String fileName) {
		String[] names = fileName.split("\\.");
		StringBuffer path = new StringBuffer();
		for (int i = 0; i < names.length - 1; i++) {
			path.append("." + names[i]);
		}
		if (path.length() > 0) {
			path.deleteCharAt(0);
		}
		return path.toString();
	}


	/**
	 * Linear search by equals; s must not be null, while null entries in the array simply never
	 * match.
	 */
	protected boolean contains(String[] containers, String s) {
		for (int i = 0; i < containers.length; i++) {
			if (s.equals(containers[i])) {
				return true;
			}
		}
		return false;
	}
}
