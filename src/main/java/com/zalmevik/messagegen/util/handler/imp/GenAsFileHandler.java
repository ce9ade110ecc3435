/*
 * Generates .as source files from a message-definition XML file selected in the Eclipse workspace
 * by rendering FreeMarker templates into bean, message and handler classes and a message-pool
 * class. loadFtl must run first, because it builds cfg from the template folder of the selected
 * file's project and every generator reads its template from cfg. action then loads each selected
 * file with MessageXMLLoader and runs genBean, genMessage and genHandler as flagged. These three
 * share one OverWriteType per file, so a Yes to All, No to All or Cancel answer carries across
 * them. Each file then goes through genMessagePool, which merges the loaded messages into
 * src/message.xml of the pool project, sorts them by id and renders the pool class from that
 * merged list.
 */
package com.zalmevik.messagegen.util.handler.imp;

import com.zalmevik.messagegen.bean.Bean;
import com.zalmevik.messagegen.bean.Catalog;
import com.zalmevik.messagegen.bean.Field;
import com.zalmevik.messagegen.bean.Message;
import com.zalmevik.messagegen.loader.MessageXMLLoader;
import com.zalmevik.messagegen.util.config.GenMessageConfig;
import com.zalmevik.messagegen.util.console.Console;
import com.zalmevik.messagegen.util.handler.GenFileHandler;
import com.zalmevik.messagegen.util.handler.OverWriteType;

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
import java.io.OutputStreamWriter;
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
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds one template Configuration that loadFtl replaces on each call, so an instance reused
 * across selections reads templates from the folder it loaded most recently.
 */
public class GenAsFileHandler implements GenFileHandler {

	/**
	 * Null until loadFtl assigns it; genBean, genMessage, genHandler and genMessagePool all call
	 * cfg.getTemplate, so they depend on it being set.
	 */
	private Configuration cfg;

	/**
	 * Template names are resolved relative to the directory passed to
	 * setDirectoryForTemplateLoading in loadFtl.
	 */
	private String beanFtl = "Bean.ftl";
	private String messageFtl = "Message.ftl";
	private String handlerFtl = "Handler.ftl";
	private String messagePoolFtl = "MessagePool.ftl";

	/**
	 * Appended to every generated file name, so a bean named Item becomes Item.as and a message
	 * named Login becomes LoginMessage.as.
	 */
	private String fileSuffix = ".as";

	/**
	 * Supplies the template path to loadFtl and the root path given to the loader in action;
	 * project names and type filters come from the config argument of action instead.
	 */
	private GenMessageConfig genMessageConfig;

	public GenAsFileHandler(GenMessageConfig genMessageConfig) {
		this.genMessageConfig = genMessageConfig;
	}

	/**
	 * Reads only the first element of the selection and returns false unless it is an IFile, so
	 * the template folder comes from the project owning that first file. The cast assumes a
	 * StructuredSelection, and any other ISelection throws ClassCastException. Returns true once
	 * cfg is rebuilt and false when the template directory cannot be set up.
	 */
	public boolean loadFtl(ISelection selection) {
		StructuredSelection stru = (StructuredSelection) selection;
		Object obj = stru.getFirstElement();
		if (!(obj instanceof IFile)) {
			return false;
		}

		try {
			IFile messageXml = ((IFile) obj);
			// 获取模板资源的URL
			Path ftlPath = new Path("/" + this.genMessageConfig.getFtlPath());

			// The configured template path is resolved as a folder of the project that owns the
			// selected file.
			IFolder ftlFolder = messageXml.getProject().getFolder(ftlPath);
			if (ftlFolder == null) {
				Console.consolePrintln("模板目录不存在:" + ftlPath.toOSString());
				return false;
			}
			// The folder's file-system location is converted to a java.io.File because
			// setDirectoryForTemplateLoading takes a local directory, not a workspace resource.
			URL templateUrl = ftlFolder.getLocationURI().toURL();
			File templatePath = new File(templateUrl.getPath());

			// A new Configuration on each call starts with an empty template cache, so templates
			// loaded from an earlier folder are not reused.
			cfg = new Configuration();
			// 模板文件统一采用UTF-8编码
			cfg.setDefaultEncoding("UTF-8");
			// 设置模板路径
			cfg.setDirectoryForTemplateLoading(templatePath);
			cfg.setObjectWrapper(new DefaultObjectWrapper());
		} catch (IOException e) {
			// Reached when the location cannot become a URL or FreeMarker rejects the directory,
			// for example because it does not exist on disk; cfg may already refer to the new
			// Configuration at this point, and false is returned.
			e.printStackTrace();
			Console.consolePrintln(e.toString());
			return false;
		}
		return true;
	}

	/**
	 * Expects parameters to hold three Boolean flags in the order bean, handler, message; a
	 * shorter array throws ArrayIndexOutOfBoundsException and a null element fails on unboxing.
	 * Null, non-structured or empty selections return without doing anything.
	 */
	@Override
	public void action(Shell shell, ISelection selection,
			GenMessageConfig config, Object[] parameters) {
		if (selection == null) {
			return;
		}
		if (!(selection instanceof StructuredSelection)) {
			return;
		}
		if (selection.isEmpty()) {
			return;
		}
		boolean genBean = (boolean) parameters[0];
		boolean genHandler = (boolean) parameters[1];
		boolean genMessage = (boolean) parameters[2];

		StructuredSelection stru = (StructuredSelection) selection;
		for (Iterator<Object> iter = stru.iterator(); iter.hasNext();) {
			Object obj = iter.next();
			// Only workspace File resources are processed, so folders and other selected items are
			// skipped and several files can be generated in one run.
			if (obj instanceof org.eclipse.core.internal.resources.File) {
				org.eclipse.core.internal.resources.File file = (org.eclipse.core.internal.resources.File) obj;

				// Each file is loaded afresh, and this loader's beans and messages feed all four
				// generators below.
				MessageXMLLoader loader = new MessageXMLLoader();
				loader.load(file.getLocation().toString(), this.genMessageConfig.getRootPath());

				// A new OverWriteType for each file means an overwrite-all, skip-all or cancel
				// answer lasts only for this file; the next selected file prompts again.
				OverWriteType overWriteType = new OverWriteType();

				if (genBean == true) {
					genBean(file, loader, config, shell, overWriteType);
				}
				if (genMessage == true) {
					// Type 3 is set only by Cancel in a generator's dialog and skips the remaining
					// generators for this file. Generators run in the order bean, message,
					// handler, whatever order the flags arrive in.
					if (overWriteType.getType() != 3) {
						genMessage(file, loader, config, shell,
								overWriteType);
					}
				}
				if (genHandler == true) {
					if (overWriteType.getType() != 3) {
						genHandler(file, loader, config, shell,
								overWriteType);
					}
				}

				// Runs for every processed file, whatever the flags and even after Cancel, so
				// message.xml and the pool class are refreshed each time.
				genMessagePool(file, loader, config);
			}
		}
	}

	/**
	 * 生成消息池
	 * 
	 * @param file
	 * @param loader
	 * @param config
	 */
	private void genMessagePool(
			org.eclipse.core.internal.resources.File file,
			MessageXMLLoader loader, GenMessageConfig config) {
		// Creates the pool project's src folder and src/message.xml when absent, merges this
		// file's messages into message.xml via registerMessage, then recreates the pool class
		// under the package derived from config.getMessagePool(). Checked exceptions are printed
		// and swallowed, so action still moves on to the next selected file.
		try {
			IProject project = 
					file.getWorkspace().getRoot().getProject(config.getMessagePoolPath());
			// Creating a folder needs the project to exist and be open; the pool project itself is
			// never created here, so a missing project surfaces as a CoreException caught below.
			IFolder srcFolder = project.getFolder("src");
			if (srcFolder.exists() == false) {
				srcFolder.create(true, true, null);
			}

			IFile classesFile = null;
			IFile messageXmlFile = srcFolder.getFile("message.xml");
			// A missing message.xml is seeded with an empty messages root, so registerMessage
			// always has a document to parse.
			if (messageXmlFile.exists() == false) {
				byte[] messageBytes = 
						("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r" + 
								"<messages>\r" + "</messages>").
								getBytes("UTF-8");
				ByteArrayInputStream byteInput = 
						new ByteArrayInputStream(messageBytes);
				messageXmlFile.create(byteInput, true, new NullProgressMonitor());
				byteInput.close();
			}

			// 注册信息到消息配置文件
			registerMessage(messageXmlFile, loader.getMessages(), config);
			
			// registerMessage has already run on the line above, so the pool class built below
			// sees the merged and sorted entries. Example: a pool name of
			// com.game.pool.MessagePool gives poolPath com.game.pool and the folders
			// src/com/game/pool.
			String poolPath = getPath(config.getMessagePool());
			IFolder poolFolder = srcFolder;
			for (String poolPathSegment : poolPath.split("\\.")) {
				poolFolder = poolFolder.getFolder(poolPathSegment);
				if (poolFolder.exists() == false) {
					poolFolder.create(true, true, null);
				}
			}

			Template template = cfg.getTemplate(this.messagePoolFtl);

			// The class file takes the last segment of the pool name, e.g. MessagePool.as.
			classesFile = poolFolder.getFile(
					lastSegment(config.getMessagePool()) + this.fileSuffix);
			// The old pool file is deleted first because createIncludeFile writes with
			// IFile.create, which fails when the file already exists; the pool class is therefore
			// rewritten without asking.
			if (classesFile.exists()) {
				classesFile.delete(false, new NullProgressMonitor());
			}
			// 通过include生成消息池文件
			createIncludeFile(template, poolPath, classesFile, 
					messageXmlFile);
			
		} catch (CoreException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 生成bean类
	 * 
	 * @param file
	 * @param loader
	 * @param config
	 */
	private void genBean(org.eclipse.core.internal.resources.File file,
			MessageXMLLoader loader, GenMessageConfig config,
			Shell shell, OverWriteType overWriteType) {
		// Writes one .as file per bean into src/<package path>/bean/ of the bean project. For an
		// existing file the shared overWriteType decides: type 2 skips it, type 1 overwrites it,
		// and any other value opens a Yes/Yes to All/No/No to All/Cancel dialog. That answer is
		// applied to this file and may set the type for every later file of this run.
		try {
			IProject project = 
					file.getWorkspace().getRoot().getProject(config.getBeanProjectName());
			IFolder srcFolder = project.getFolder("src");
			if (srcFolder.exists() == false) {
				srcFolder.create(true, true, null);
			}

			IFile outFile = null;
			// The template is fetched once and reused for every bean in the loop.
			Template template = cfg.getTemplate(this.beanFtl);
			for (Iterator<Bean> iter = loader.getBeans().values().iterator(); iter
					.hasNext();) {
				Bean bean = iter.next();

				// Package com.game.login becomes the nested folders com/game/login, each created
				// when absent, and a bean folder is then added below them.
				IFolder packageFolder = srcFolder;
				for (String packageSegment : bean.getPackageName()
						.split("\\.")) {
					packageFolder = packageFolder.getFolder(packageSegment);
					if (packageFolder.exists() == false) {
						packageFolder.create(true, true, null);
					}
				}
				packageFolder = packageFolder.getFolder("bean");
				if (packageFolder.exists() == false) {
					packageFolder.create(true, true, null);
				}

				outFile = packageFolder.getFile(bean.getBeanName()
						+ this.fileSuffix);
				if (outFile.exists()) {
					// Skip-all and overwrite-all are checked before any dialog, so after such an
					// answer the remaining beans, and later this file's messages and handlers, are
					// handled without prompting. Every overwrite path deletes before calling
					// createBean because IFile.create fails on an existing file.
					if (overWriteType.getType() == 2) {
						continue;
					}
					if (overWriteType.getType() == 1) {
						outFile.delete(false, new NullProgressMonitor());
						createBean(template, outFile, bean, loader.getBeans());
						continue;
					}
					MessageDialog dialog = new MessageDialog(
							shell, "Question", null, outFile.getName()
									+ " exits.Do you wish to overwrite?",
							MessageDialog.QUESTION, new String[] {
									IDialogConstants.YES_LABEL,
									IDialogConstants.YES_TO_ALL_LABEL,
									IDialogConstants.NO_LABEL,
									IDialogConstants.NO_TO_ALL_LABEL,
									IDialogConstants.CANCEL_LABEL }, 0);
					dialog.open();
					// The return code is the index of the pressed button in the label array: 0
					// Yes, 1 Yes to All, 2 No, 3 No to All, 4 Cancel.
					int result = dialog.getReturnCode();
					// Yes overwrites only this file and leaves the type unchanged; No, or a code
					// outside 0 to 4, matches no action and leaves the file as it is.
					if (result == 0) {
						outFile.delete(false, new NullProgressMonitor());
						createBean(template, outFile, bean, loader.getBeans());
					} else if (result == 1) {
						overWriteType.setType(1);
						outFile.delete(false, new NullProgressMonitor());
						createBean(template, outFile, bean, loader.getBeans());
					} else if (result == 2) {

					} else if (result == 3) {
						// No to All skips this file and sets type 2, so later existing files are
						// skipped too.
						overWriteType
								.setType(2);
					} else if (result == 4) {
						// Cancel sets type 3 and returns at once: beans not yet reached are not
						// written, and action skips message and handler generation for this file.
						overWriteType.setType(3);
						return;
					}
				} else {
					// New files are written without prompting.
					createBean(template, outFile, bean, loader.getBeans());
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
	 * 创建bean类
	 * 
	 * @param template
	 * @param outFile
	 * @param bean
	 * @param beans
	 */
	private void createBean(Template template, IFile outFile, Bean bean,
			HashMap<String, Bean> beans) {
		// Builds the template data: package, className, explain and fields, plus imports
		// (qualified names the class must import) and allClassName (every field type, qualified
		// where known). A field type that is a key of beans is qualified as package.bean.Name, so
		// Item in package com.game becomes com.game.bean.Item. A type containing a dot, such as
		// com.game.util.Vec, is imported as written, and any other type, such as int, goes only
		// into allClassName.
		try {
			HashMap<String, Object> root = new HashMap<String, Object>();
			root.put("package", bean.getPackageName());
			root.put("className", bean.getBeanName());
			root.put("explain", bean.getExplain());
			root.put("fields", bean.getFields());
			// The HashSets collapse repeated types, so two Item fields add one import, and the
			// resulting arrays follow set order rather than field order.
			HashSet<String> imports = new HashSet<String>();
			HashSet<String> allClassName = new HashSet<String>();
			for (Iterator<Field> iter = bean.getFields().iterator(); iter
					.hasNext();) {
				Field field = iter.next();
				if (beans.containsKey(field.getClassName())) {
					Bean refBean = beans.get(field.getClassName());
					String refClassName = refBean.getPackageName() + ".bean."
							+ refBean.getBeanName();
					imports.add(refClassName);
					allClassName.add(refClassName);
				} else if (field.getClassName().contains(".")) {
					imports.add(field.getClassName());
					allClassName.add(field.getClassName());
				} else {
					allClassName.add(field.getClassName());
				}
			}
			root.put("imports", imports.toArray(new String[] {}));
			root.put("allClassName", allClassName.toArray(new String[] {}));
			// The whole class is rendered into memory as UTF-8 before outFile.create is called, so
			// a template error is caught before any file is created.
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			Writer out = new OutputStreamWriter(outStream, "UTF-8");
			template.process(root, out);
			ByteArrayInputStream byteInput = new ByteArrayInputStream(
					outStream.toByteArray());
			outFile.create(byteInput, true, new NullProgressMonitor());
			out.close();
			outStream.close();
			byteInput.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TemplateException e) {
			e.printStackTrace();
		} catch (CoreException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 生成message类
	 * 
	 * @param file
	 * @param loader
	 * @param config
	 */
	private void genMessage(org.eclipse.core.internal.resources.File file,
			MessageXMLLoader loader, GenMessageConfig config,
			Shell shell, OverWriteType overWriteType) {
		// Follows the same flow as genBean, but only for messages whose type is listed in
		// config.getGenMessageTypes(), writing src/<package path>/message/<Name>Message.as in the
		// message project. The overWriteType is shared with genBean and genHandler, so a Yes to
		// All or No to All given for a bean still applies here.
		try {
			IProject project = 
					file.getWorkspace().getRoot().getProject(config.getMessageProjectName());
			IFolder srcFolder = project.getFolder("src");
			if (srcFolder.exists() == false) {
				srcFolder.create(true, true, null);
			}

			IFile outFile = null;
			Template template = cfg.getTemplate(this.messageFtl);
			for (Iterator<Message> iter = loader.getMessages().iterator(); 
					iter.hasNext();) {
				Message message = iter.next();

				// Messages of other types get no class file here, but they can still get a handler
				// and a pool entry when their type is in getGenHandlerTypes.
				if (config.getGenMessageTypes().contains(message.getType())) {
					IFolder packageFolder = srcFolder;
					for (String packageSegment : message.getPackageName()
							.split("\\.")) {
						packageFolder = packageFolder.getFolder(packageSegment);
						if (packageFolder.exists() == false) {
							packageFolder.create(true, true, null);
						}
					}
					packageFolder = packageFolder.getFolder("message");
					if (packageFolder.exists() == false) {
						packageFolder.create(true, true, null);
					}

					// A message named Login becomes LoginMessage.as; registerMessage writes the
					// same name pattern into message.xml, so the two must stay in step.
					outFile = packageFolder.getFile(message.getMessageName()
							+ "Message" + this.fileSuffix);

					if (outFile.exists()) {
						if (overWriteType.getType() == 2) {
							continue;
						}
						if (overWriteType.getType() == 1) {
							outFile.delete(false, new NullProgressMonitor());
							createMessage(template, outFile, message,
									loader.getBeans());
							continue;
						}
						MessageDialog dialog = new MessageDialog(shell,
								"Question", null, outFile.getName()
										+ " exits.Do you wish to overwrite?",
								MessageDialog.QUESTION, new String[] {
										IDialogConstants.YES_LABEL,
										IDialogConstants.YES_TO_ALL_LABEL,
										IDialogConstants.NO_LABEL,
										IDialogConstants.NO_TO_ALL_LABEL,
										IDialogConstants.CANCEL_LABEL }, 0);
						dialog.open();
						int result = dialog.getReturnCode();
						// Same button indices as in genBean: 0 overwrites this file, 1 overwrites
						// it and all later ones, 2 skips it, 3 skips it and all later ones, 4
						// cancels.
						if (result == 0) {
							outFile.delete(false, new NullProgressMonitor());
							createMessage(template, outFile, message,
									loader.getBeans());
						} else if (result == 1) {
							overWriteType.setType(1);
							outFile.delete(false, new NullProgressMonitor());
							createMessage(template, outFile, message,
									loader.getBeans());
						} else if (result == 2) {

						} else if (result == 3) {
							overWriteType
									.setType(2);
						} else if (result == 4) {
							// Cancel stops the message loop and, through type 3, keeps action from
							// running genHandler for this file.
							overWriteType.setType(3);
							return;
						}
					} else {
						createMessage(template, outFile, message,
								loader.getBeans());
					}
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
	 * 创建message类
	 * 
	 * @param temp
	 * @param outFile
	 * @param message
	 * @param beans
	 */
	private void createMessage(Template temp, IFile outFile, Message message,
			HashMap<String, Bean> beans) {
		// Same data model as createBean plus messageId; imports and allClassName follow the same
		// three-way rule, so a bean-typed field in a message gets its package.bean qualified name.
		try {
			HashMap<String, Object> root = new HashMap<String, Object>();
			root.put("messageId", message.getId());
			root.put("package", message.getPackageName());
			root.put("className", message.getMessageName());
			root.put("explain", message.getExplain());
			root.put("fields", message.getFields());
			HashSet<String> imports = new HashSet<String>();
			HashSet<String> allClassName = new HashSet<String>();
			for (Iterator<Field> iter = message.getFields().iterator(); 
					iter.hasNext();) {
				Field field = iter.next();
				if (beans.containsKey(field.getClassName())) {
					Bean refBean = beans.get(field.getClassName());
					String refClassName = refBean.getPackageName() 
							+ ".bean."
							+ refBean.getBeanName();
					imports.add(refClassName);
					allClassName.add(refClassName);
				} else if (field.getClassName().contains(".")) {
					imports.add(field.getClassName());
					allClassName.add(field.getClassName());
				} else {
					allClassName.add(field.getClassName());
				}
			}
			root.put("imports", imports.toArray(new String[] {}));
			root.put("allClassName", allClassName.toArray(new String[] {}));
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			Writer out = new OutputStreamWriter(outStream, "UTF-8");
			temp.process(root, out);
			ByteArrayInputStream byteInput = new ByteArrayInputStream(
					outStream.toByteArray());
			outFile.create(byteInput, true, new NullProgressMonitor());
			out.close();
			outStream.close();
			byteInput.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TemplateException e) {
			e.printStackTrace();
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 生成handler类
	 * 
	 * @param file
	 * @param loader
	 * @param config
	 */
	private void genHandler(org.eclipse.core.internal.resources.File file, 
			MessageXMLLoader loader, GenMessageConfig config,
			Shell shell, OverWriteType overWriteType) {
		// Same flow as genMessage, filtered by config.getGenHandlerTypes() and writing
		// src/<package path>/handler/<Name>Handler.as in the handler project. createHandler takes
		// no bean map because a handler imports only its message class.
		try {
			IProject project = 
					file.getWorkspace().getRoot().getProject(config.getHandlerProjectName());
			IFolder srcFolder = project.getFolder("src");
			if (srcFolder.exists() == false) {
				srcFolder.create(true, true, null);
			}

			IFile outFile = null;
			Template template = cfg.getTemplate(this.handlerFtl);
			for (Iterator<Message> iter = loader.getMessages().iterator(); 
					iter.hasNext();) {
				Message message = iter.next();

				if (config.getGenHandlerTypes().contains(message.getType())) {
					IFolder packageFolder = srcFolder;
					for (String packageSegment : message.getPackageName()
							.split("\\.")) {
						packageFolder = packageFolder.getFolder(packageSegment);
						if (packageFolder.exists() == false) {
							packageFolder.create(true, true, null);
						}
					}
					packageFolder = packageFolder.getFolder("handler");
					if (packageFolder.exists() == false) {
						packageFolder.create(true, true, null);
					}

					// Login becomes LoginHandler.as, which matches the handler attribute that
					// registerMessage stores.
					outFile = packageFolder.getFile(message.getMessageName()
							+ "Handler" + this.fileSuffix);

					if (outFile.exists()) {
						if (overWriteType.getType() == 2) {
							continue;
						}
						if (overWriteType.getType() == 1) {
							outFile.delete(false, new NullProgressMonitor());
							createHandler(template, outFile, message);
							continue;
						}
						MessageDialog dialog = new MessageDialog(shell,
								"Question", null, outFile.getName()
										+ " exits.Do you wish to overwrite?",
								MessageDialog.QUESTION, new String[] {
										IDialogConstants.YES_LABEL,
										IDialogConstants.YES_TO_ALL_LABEL,
										IDialogConstants.NO_LABEL,
										IDialogConstants.NO_TO_ALL_LABEL,
										IDialogConstants.CANCEL_LABEL }, 0);
						dialog.open();
						int result = dialog.getReturnCode();
						if (result == 0) {
							outFile.delete(false, new NullProgressMonitor());
							createHandler(template, outFile, message);
						} else if (result == 1) {
							overWriteType.setType(1);
							outFile.delete(false, new NullProgressMonitor());
							createHandler(template, outFile, message);
						} else if (result == 2) {

						} else if (result == 3) {
							overWriteType
									.setType(2);
						} else if (result == 4) {
							// Cancel here only ends handler generation; genMessagePool still runs
							// for this file.
							overWriteType.setType(3);
							return;
						}
					} else {
						createHandler(template, outFile, message);
					}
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
	 * 创建handler类
	 * 
	 * @param template
	 * @param outFile
	 * @param message
	 */
	private void createHandler(Template template, IFile outFile, 
			Message message) {
		// The model holds package, className, explain and a single import, the message class the
		// handler pairs with: package com.game and name Login give com.game.message.LoginMessage.
		// Unlike the bean and message models it has no fields or allClassName, and imports is a
		// List rather than an array.
		try {
			HashMap<String, Object> root = new HashMap<String, Object>();
			root.put("package", message.getPackageName());
			root.put("className", message.getMessageName());
			root.put("explain", message.getExplain());
			List<String> imports = new ArrayList<String>();
			imports.add(message.getPackageName() + ".message."
					+ message.getMessageName() + "Message");
			root.put("imports", imports);
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			Writer out = new OutputStreamWriter(outStream, "UTF-8");
			template.process(root, out);
			ByteArrayInputStream byteInput = new ByteArrayInputStream(
					outStream.toByteArray());
			outFile.create(byteInput, true, new NullProgressMonitor());
			out.close();
			outStream.close();
			byteInput.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TemplateException e) {
			e.printStackTrace();
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 注册消息到配置文件
	 * 
	 * @param xmlFile
	 * @param messageList
	 * @param config
	 */
	private void registerMessage(IFile xmlFile, List<Message> messageList,
			GenMessageConfig config) {
		// Merges messages into the pool XML. Existing message elements are indexed by id, and each
		// loaded message whose type is in getGenHandlerTypes and whose id is new is appended with
		// id, name, message and handler attributes. All message elements are then sorted by id
		// under a fresh messages root and written back. An id that is already present is never
		// replaced; if its stored name differs, a duplicate-id line goes to the console and the
		// existing entry stays.
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// 不解析外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document;
			// try-with-resources closes the content stream before the same file is rewritten with
			// setContents further down.
			try (InputStream inStream = xmlFile.getContents()) {
				document = builder.parse(inStream);
			}
			Element root = document.getDocumentElement();

			// 当前已收录消息
			HashMap<Integer, Node> messages = new HashMap<Integer, Node>();
			// 待按id排序的消息节点
			List<Element> ascMessage = new ArrayList<Element>();

			// getElementsByTagName searches the whole tree, so message elements at any depth are
			// collected. Each needs a numeric id attribute; otherwise parseInt or the attribute
			// lookup throws an unchecked exception that the catch blocks below do not handle.
			NodeList nodeList = document.getElementsByTagName("message");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				int messageId = Integer.parseInt(node.getAttributes()
						.getNamedItem("id").getTextContent());
				// If two existing elements share an id, the map keeps the later one, but both stay
				// in ascMessage and both are written back.
				messages.put(messageId, node);
				ascMessage.add((Element)node);
			}

			for (Iterator<Message> iter = messageList.iterator(); 
					iter.hasNext();) {
				Message message = iter.next();
				// Registration is filtered by handler types, not message types, so a message whose
				// type is only in getGenMessageTypes is not added to the pool.
				if (config.getGenHandlerTypes().contains(message.getType())) {
					// 消息已注册
					if (messages.containsKey(message.getId())) {
						Node node = messages.get(message.getId());
						String messageName = node.getAttributes()
								.getNamedItem("name").getTextContent();
						if (messageName.equals(message.getMessageName()) == false) {
							Console.consolePrintln("消息编号："
									+ message.getId() + "重复，消息名称:"
									+ messageName + "," + message.getMessageName()
									+ "。");
						}
						continue;
					}

					// For package com.game and name Login, the new element gets id, name Login,
					// message com.game.message.LoginMessage and handler
					// com.game.handler.LoginHandler.
					Element messageNode = document.createElement("message");
					messageNode.setAttribute("id", String.valueOf(message.getId()));
					messageNode.setAttribute("name", message.getMessageName());
					messageNode.setAttribute("message",
							message.getPackageName() + ".message." 
				             + message.getMessageName() + "Message");
					messageNode.setAttribute("handler",
							message.getPackageName() + ".handler."
							 + message.getMessageName() + "Handler");
					ascMessage.add(messageNode);
					// Appending to the old root does not decide the output position; the sort
					// below moves every collected element under a new root.
					root.appendChild(messageNode);
				}
			}

			// 以下代码用以对id排序
			Collections.sort(ascMessage, new Comparator<Element>() {
				@Override
				public int compare(Element o1, Element o2) {
					return Integer.compare(
						 Integer.valueOf(o1.getAttribute("id")),
						 Integer.valueOf(o2.getAttribute("id")));
				}});
			
			// appendChild moves each element out of the old root, so the new root holds only the
			// sorted message elements and no other content of the old root is carried over.
			// Example: existing ids 5 and 2 plus a new 3 are written as 2, 3, 5.
			Element messagesRoot = document.createElement("messages");
			for (Element e : ascMessage) {
				messagesRoot.appendChild(e);
			}
			// The old root is removed before the new one is appended because a DOM Document can
			// hold only one element child.
			document.removeChild(root);
			document.appendChild(messagesRoot);
			// 以上代码用以对id排序

			// 以下代码用以把doc转换出字符串
			TransformerFactory transFactory = TransformerFactory.newInstance();
			Transformer transformer = transFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource source = new DOMSource();
			source.setNode(document.getDocumentElement());
			StreamResult result = new StreamResult();
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			result.setOutputStream(outStream);
			transformer.transform(source, result);

			// 以下代码用以把doc的字符串写到对应文件
			ByteArrayInputStream byteInput = new ByteArrayInputStream(
					outStream.toByteArray());
			// setContents forces the update and keeps local history, replacing the file in place
			// rather than using the delete-and-create pattern of the generated classes.
			xmlFile.setContents(byteInput, true, true,
					new NullProgressMonitor());
			outStream.close();
			byteInput.close();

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
	 * 把catalog类输出到消息池文件中
	 * 
	 * @param template
	 * @param xmlFile
	 * @param classesFile
	 */
	private void createIncludeFile(Template template,
							String packageName, IFile classesFile,
							IFile xmlFile) {
		// Reparses message.xml after registerMessage has sorted it and turns each message element
		// into a Catalog in document order, so the template receives catalogs sorted by id along
		// with the pool package name. Each element needs id, name, message and handler attributes
		// and a numeric id; a missing attribute fails on the null lookup. classesFile must not
		// exist yet, which genMessagePool ensures by deleting it first.
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// 不解析外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document;
			try (InputStream inStream = xmlFile.getContents()) {
				document = builder.parse(inStream);
			}

			HashMap<String, Object> root = new HashMap<String, Object>();
			root.put("package", packageName);

			List<Catalog> catalogs = new ArrayList<Catalog>();
			NodeList nodeList = document.getElementsByTagName("message");
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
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

			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			Writer out = new OutputStreamWriter(outStream, "UTF-8");
			template.process(root, out);
			ByteArrayInputStream byteInput = new ByteArrayInputStream(
					outStream.toByteArray());
			classesFile.create(byteInput, true, new NullProgressMonitor());
			out.close();
			outStream.close();
			byteInput.close();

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
	 * 取path最后一截
	 * 
	 * @param fileName
	 * @return
	 */
	protected String lastSegment(String fileName) {
		// Returns the text after the last dot: com.game.pool.MessagePool gives MessagePool, and a
		// name without dots is returned whole. A trailing dot is ignored because split drops
		// trailing empty strings, so a.b. gives b.
		String[] names = fileName.split("\\.");
		return names[names.length - 1];
	}

	/**
	 * 取class路径
	 * 
	 * @param fileName
	 * @return
	 */
	protected String getPath(String fileName) {
		// Joins every segment except the last with dots: com.game.pool.MessagePool gives
		// com.game.pool, and a name with no dot gives an empty string. Each segment is prefixed
		// with a dot, and the leading dot is removed afterwards.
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
	 * 是否包含字符串
	 * 
	 * @param containers
	 * @param s
	 * @return
	 */
	protected boolean contains(String[] containers, String s) {
		// Linear, case-sensitive search using String.equals. s must not be null, and an empty
		// array yields false.
		for (int i = 0; i < containers.length; i++) {
			if (s.equals(containers[i])) {
				return true;
			}
		}
		return false;
	}
}
