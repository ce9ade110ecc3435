/*
 * Tests for MessageXMLLoader: each test writes XML to a temporary file, loads it, and checks the
 * bean map keyed by name and the message list.
 */
package com.zalmevik.messagegen.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalmevik.messagegen.bean.Bean;
import com.zalmevik.messagegen.bean.Message;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class MessageXMLLoaderTest {

	/**
	 * The response (id 1002) comes before the request (id 1001), so the later index checks show
	 * that messages stay in document order rather than being sorted by id.
	 */
	private static final String XML = "<messages package=\"login\">"
			+ "<bean name=\"PlayerInfo\" explain=\"玩家信息\">"
			+ "<field class=\"long\" name=\"id\" explain=\"编号\"/><field class=\"String\" name=\"name\" explain=\"名称\"/></bean>"
			+ "<bean name=\"ServerInfo\" explain=\"服务器信息\"/>"
			+ "<message id=\"1002\" name=\"ResLogin\" type=\"SC\" explain=\"登录结果\">"
			+ "<field class=\"PlayerInfo\" name=\"player\" explain=\"玩家\"/></message>"
			+ "<message id=\"1001\" name=\"ReqLogin\" type=\"CS\" explain=\"请求登录\" queue=\"login\" server=\"game\"/>"
			+ "</messages>";

	/**
	 * Writes the XML to a temporary file that is deleted on JVM exit and returns its path, because
	 * load takes a path, not the XML text.
	 */
	private static String file(String xml) throws Exception {
		File file = File.createTempFile("messages", ".xml");
		file.deleteOnExit();
		Files.writeString(file.toPath(), xml);
		return file.getPath();
	}

	@Test
	public void loadsBeansAndMessages() throws Exception {
		MessageXMLLoader loader = new MessageXMLLoader();
		loader.load(file(XML), "com.game");

		// ServerInfo has no fields but still counts, making two beans.
		assertEquals(2, loader.getBeans().size());
		Bean bean = loader.getBeans().get("PlayerInfo");
		// The package joins the prefix argument and the package attribute with a dot: "com.game"
		// plus "login" gives "com.game.login".
		assertEquals("com.game.login", bean.getPackageName());
		assertEquals("玩家信息", bean.getExplain());
		assertEquals("id", bean.getFields().get(0).getName());
		assertEquals("long", bean.getFields().get(0).getClassName());
		assertEquals("名称", bean.getFields().get(1).getExplain());

		Message response = loader.getMessages().get(0);
		assertEquals(1002, response.getId());
		assertEquals("ResLogin", response.getMessageName());
		assertEquals("SC", response.getType());
		assertEquals("com.game.login", response.getPackageName());
		assertEquals("PlayerInfo", response.getFields().get(0).getClassName());
		// Attributes left out of the XML come back as null.
		assertNull(response.getQueue());
		assertNull(response.getServer());
		Message request = loader.getMessages().get(1);
		assertEquals(1001, request.getId());
		assertEquals("login", request.getQueue());
		assertEquals("game", request.getServer());
		assertTrue(request.getFields().isEmpty());
	}

	@Test
	public void packageTakesWhicheverPartIsGiven() throws Exception {
		MessageXMLLoader loader = new MessageXMLLoader();
		// With no prefix argument, the package is just the attribute value.
		loader.load(file(XML));
		assertEquals("login", loader.getMessages().get(0).getPackageName());

		loader = new MessageXMLLoader();
		// With no attribute, only the prefix remains, with no trailing dot.
		loader.load(file(XML.replace(" package=\"login\"", "")), "com.game");
		assertEquals("com.game", loader.getBeans().get("ServerInfo").getPackageName());
	}

	@Test
	public void unreadableFileLoadsNothing() throws Exception {
		MessageXMLLoader loader = new MessageXMLLoader();
		// The XML is cut off, yet load is expected to return normally and leave both collections
		// empty.
		loader.load(file("<messages><bean"));
		assertTrue(loader.getBeans().isEmpty() && loader.getMessages().isEmpty());
	}
}
