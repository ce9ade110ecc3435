/*
 * Parses message definition XML into entity and message objects that accumulate in this instance.
 * Each load call reads the root package attribute and joins it with an optional prefix. It then
 * collects every bean element into a map keyed by name and every message element into a list in
 * document order, both using loadFields for their field children. Repeated calls add to the same
 * map and list, which the getters return directly.
 */
package com.zalmevik.messagegen.loader;

import com.zalmevik.messagegen.bean.Bean;
import com.zalmevik.messagegen.bean.Field;
import com.zalmevik.messagegen.bean.Message;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 消息文件读取
 */
public class MessageXMLLoader {

	// 实体，按名称
	private HashMap<String, Bean> beans = new HashMap<String, Bean>();
	// 消息，按文件中的顺序
	private List<Message> messages = new ArrayList<Message>();

	/**
	 * A null prefix makes the package exactly the root element's package attribute.
	 */
	public void load(String path) {
		load(path, null);
	}

	/**
	 * 读取消息文件
	 * 
	 * @param path
	 *            消息文件路径
	 * @param rootPath
	 *            包名的前缀
	 */
	public void load(String path, String rootPath) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 不解析外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// If the parser does not support one of these features, setFeature throws
			// ParserConfigurationException, which the catch below handles.
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new File(path));
			Element root = document.getDocumentElement();
			String packageName = getPackageName(rootPath, root.getAttribute("package"));

			NodeList beanNodes = root.getElementsByTagName("bean");
			for (int i = 0; i < beanNodes.getLength(); i++) {
				Element element = (Element) beanNodes.item(i);
				Bean bean = new Bean();
				bean.setPackageName(packageName);
				bean.setBeanName(element.getAttribute("name"));
				bean.setExplain(element.getAttribute("explain"));
				loadFields(element, bean.getFields());
				// A later bean with the same name replaces the earlier one, including beans from
				// files loaded earlier.
				beans.put(bean.getBeanName(), bean);
			}

			NodeList messageNodes = root.getElementsByTagName("message");
			for (int i = 0; i < messageNodes.getLength(); i++) {
				Element element = (Element) messageNodes.item(i);
				Message message = new Message();
				// A missing or non-numeric id makes parseInt throw NumberFormatException, which is
				// not caught here, so items already added from this file stay in place.
				message.setId(Integer.parseInt(element.getAttribute("id")));
				message.setPackageName(packageName);
				message.setMessageName(element.getAttribute("name"));
				message.setType(element.getAttribute("type"));
				message.setExplain(element.getAttribute("explain"));
				if (element.hasAttribute("queue")) {
					message.setQueue(element.getAttribute("queue"));
				}
				if (element.hasAttribute("server")) {
					message.setServer(element.getAttribute("server"));
				}
				loadFields(element, message.getFields());
				messages.add(message);
			}
		} catch (ParserConfigurationException e) {
			// Parse and I/O failures only print a stack trace, and the method returns normally
			// with whatever was added before the failure.
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void loadFields(Element element, List<Field> fields) {
		// getElementsByTagName searches all descendants, not just direct children, and returns
		// them in document order.
		NodeList nodes = element.getElementsByTagName("field");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element node = (Element) nodes.item(i);
			Field field = new Field();
			field.setClassName(node.getAttribute("class"));
			field.setName(node.getAttribute("name"));
			field.setExplain(node.getAttribute("explain"));
			fields.add(field);
		}
	}

	// 包名为 rootPath.package，其中一个为空时取另一个
	private String getPackageName(String rootPath, String packageName) {
		// Example: prefix com.game with package login gives com.game.login, while a null or empty
		// prefix gives just login.
		if (rootPath == null || rootPath.isEmpty()) {
			return packageName;
		}
		// An empty package attribute, which is also what DOM returns when the attribute is
		// missing, leaves just the prefix, for example com.game.
		if (packageName.isEmpty()) {
			return rootPath;
		}
		return rootPath + "." + packageName;
	}

	public HashMap<String, Bean> getBeans() {
		return beans;
	}

	public List<Message> getMessages() {
		return messages;
	}
}
