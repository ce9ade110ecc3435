/*
 * Runs the plug-in's command end to end through Workbench.call, which invokes Scenarios inside a
 * started OSGi framework. Before each test, setUp rebuilds the sample workspace from the example
 * folder. The run helper selects messages/login.xml, ticks boxes in the dialog of one title,
 * cancels the other dialog and answers overwrite questions in turn. Each test then checks the
 * files under server/src and client/src and the returned "dialogs", "questions" and "console"
 * entries; the Java test also compiles what was generated.
 */
package com.zalmevik.messagegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.Test;

/**
 * Generation through the plug-in's command, called inside the framework as the workbench calls it.
 */
public class GenMessageTest {

	private static final Path SERVER = Workbench.WORKSPACE.toPath().resolve("server/src");
	private static final Path CLIENT = Workbench.WORKSPACE.toPath().resolve("client/src");
	private static final String ALL = "bean,message,handler";

	// the overwrite question's answers, as the handlers number them
	private static final int YES = 0, YES_TO_ALL = 1, NO = 2, NO_TO_ALL = 3, CANCEL = 4;

	@Before
	public void setUp() throws Exception {
		// Every project is deleted and recreated, so no test sees another's generated files; the
		// framework itself starts only on the first call.
		Workbench.call("setUp", new File("example").getAbsolutePath());
	}

	// runs the command on the message file; the dialog titled so gets the boxes, the other is cancelled
	private Map<String, String> run(String title, String boxes, int... answers) throws Exception {
		// The title map and the answers travel as plain arguments of the reflective call. A config
		// whose dialog title is not in the map is cancelled, so only one target generates.
		return Workbench.call("run", "messages/login.xml", Collections.singletonMap(title, boxes), answers);
	}

	private static List<String> files(Path folder) throws Exception {
		// A project never written to reads as no files, which is how the tests assert that the
		// other target stayed untouched.
		if (!Files.exists(folder)) {
			return Collections.emptyList();
		}
		try (Stream<Path> files = Files.walk(folder)) {
			return files.filter(Files::isRegularFile).map(file -> folder.relativize(file).toString()).sorted()
					.collect(Collectors.toList());
		}
	}

	private static String read(Path file) throws Exception {
		return Files.readString(file);
	}

	@Test
	public void generatesJava() throws Exception {
		// Both configured dialogs open; only the server one gets boxes and OK.
		Map<String, String> result = run("服务器Java", ALL);

		assertEquals("服务器Java\n客户端AS", result.get("dialogs"));
		assertEquals(List.of("com/game/server/MessagePool.java", "com/game/server/login/bean/PlayerInfo.java",
				"com/game/server/login/bean/ServerInfo.java", "com/game/server/login/handler/ReqLoginHandler.java",
				"com/game/server/login/handler/ReqServerListHandler.java",
				"com/game/server/login/message/ReqLoginMessage.java", "com/game/server/login/message/ReqServerListMessage.java",
				"com/game/server/login/message/ResLoginMessage.java", "com/game/server/login/message/ResServerInfoMessage.java",
				"message.xml"), files(SERVER));
		assertEquals(List.of(), files(CLIENT));

		String registry = read(SERVER.resolve("message.xml"));
		// Registry entries come in id order, 1001 before 1004.
		assertTrue(registry.indexOf("id=\"1001\"") < registry.indexOf("id=\"1004\""));
		assertFalse(registry.contains("ResLogin"));
		String pool = read(SERVER.resolve("com/game/server/MessagePool.java"));
		assertTrue(pool.contains("register(1004, com.game.server.login.message.ReqServerListMessage.class, "
				+ "com.game.server.login.handler.ReqServerListHandler.class);"));
		String message = read(SERVER.resolve("com/game/server/login/message/ReqLoginMessage.java"));
		assertTrue(message.contains("QUEUE = \"login\";") && message.contains("SERVER = \"game\";"));

		File classes = Files.createTempDirectory("classes").toFile();
		List<String> arguments = files(SERVER).stream().filter(file -> file.endsWith(".java"))
				.map(file -> SERVER.resolve(file).toString()).collect(Collectors.toList());
		// Options must precede the source files, hence the insert at index 0. The three null
		// streams make the compiler use the standard streams, and 0 means compilation succeeded.
		arguments.addAll(0, List.of("-encoding", "UTF-8", "-d", classes.toString()));
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(new String[0])));
	}

	@Test
	public void generatesActionScript() throws Exception {
		Map<String, String> result = run("客户端AS", ALL);

		assertEquals("服务器Java\n客户端AS", result.get("dialogs"));
		assertEquals(List.of("com/game/client/MessagePool.as", "com/game/client/login/bean/PlayerInfo.as",
				"com/game/client/login/bean/ServerInfo.as", "com/game/client/login/handler/ResLoginHandler.as",
				"com/game/client/login/handler/ResServerInfoHandler.as", "com/game/client/login/message/ReqLoginMessage.as",
				"com/game/client/login/message/ReqServerListMessage.as", "com/game/client/login/message/ResLoginMessage.as",
				"com/game/client/login/message/ResServerInfoMessage.as", "message.xml"), files(CLIENT));
		assertEquals(List.of(), files(SERVER));

		String bean = read(CLIENT.resolve("com/game/client/login/bean/PlayerInfo.as"));
		assertTrue(bean.contains("package com.game.client.login.bean\n{"));
		assertTrue(bean.contains("private var _id:Number;") && bean.contains("public function get level():int"));
		String message = read(CLIENT.resolve("com/game/client/login/message/ResLoginMessage.as"));
		assertTrue(message.contains("import com.game.client.login.bean.PlayerInfo;"));
		assertTrue(message.contains("public static const ID:int = 1002;") && message.contains("private var _player:PlayerInfo;"));
		String pool = read(CLIENT.resolve("com/game/client/MessagePool.as"));
		// Requiring greater than 0 also proves that "register(1002" was found, and that it comes
		// before the 1003 entry.
		assertTrue(pool.indexOf("register(1002") > 0 && pool.indexOf("register(1002") < pool.indexOf("register(1003"));

		// messages and handlers go to the projects that the setting names for them
		Path settings = Workbench.WORKSPACE.toPath().resolve("messages/genmessage.xml");
		// The literal replacement needs both attributes adjacent and in this order; otherwise the
		// file stays the same and the check below fails.
		Files.writeString(settings, read(settings).replace("messageProjectName=\"client\" handlerProjectName=\"client\"",
				"messageProjectName=\"server\" handlerProjectName=\"server\""));
		// run refreshes the workspace first, so the edited settings are read. The .as files then
		// land in server/src under the client packages.
		run("客户端AS", "message,handler");
		assertTrue(files(SERVER).containsAll(List.of("com/game/client/login/handler/ResLoginHandler.as",
				"com/game/client/login/message/ReqLoginMessage.as")));
	}

	@Test
	public void asksBeforeOverwriting() throws Exception {
		run("服务器Java", ALL);
		Path bean = SERVER.resolve("com/game/server/login/bean");
		Path message = SERVER.resolve("com/game/server/login/message/ReqLoginMessage.java");
		Path handler = SERVER.resolve("com/game/server/login/handler/ReqLoginHandler.java");

		// the beans are asked first; No keeps the first, Yes to all replaces the rest without asking
		keepAll();
		// The order in which the two beans are asked is not fixed, so the kept and replaced files
		// are taken from the question texts themselves.
		String questions = run("服务器Java", ALL, NO, YES_TO_ALL).get("questions");
		assertEquals(2, questions.split("\n").length);
		assertTrue(kept(bean.resolve(named(questions, 0))));
		assertFalse(kept(bean.resolve(named(questions, 1))));
		// After Yes to all, the messages and handlers are overwritten without further questions.
		assertFalse(kept(message) || kept(handler));

		// No to all keeps everything after one question
		keepAll();
		assertEquals(1, run("服务器Java", ALL, NO_TO_ALL).get("questions").split("\n").length);
		assertTrue(kept(bean.resolve("PlayerInfo.java")) && kept(bean.resolve("ServerInfo.java")) && kept(message) && kept(handler));

		// Yes replaces the first bean, Cancel keeps the second and stops the messages and handlers
		keepAll();
		questions = run("服务器Java", ALL, YES, CANCEL).get("questions");
		assertEquals(2, questions.split("\n").length);
		assertFalse(kept(bean.resolve(named(questions, 0))));
		assertTrue(kept(bean.resolve(named(questions, 1))));
		assertTrue(kept(message) && kept(handler));
		// The pool is regenerated even though Cancel stopped the messages and handlers.
		assertFalse(kept(SERVER.resolve("com/game/server/MessagePool.java")));
	}

	// the file that a question names: "PlayerInfo.java exits.Do you wish to overwrite?"
	private static String named(String questions, int index) {
		String question = questions.split("\n")[index];
		// Takes everything before the first space: "PlayerInfo.java exits.Do you wish to
		// overwrite?" gives "PlayerInfo.java".
		return question.substring(0, question.indexOf(' '));
	}

	// marks every generated class, as a user's edit would
	private void keepAll() throws Exception {
		for (String file : files(SERVER)) {
			// Only classes are marked; message.xml is left as generated.
			if (file.endsWith(".java")) {
				Files.writeString(SERVER.resolve(file), "// kept\n");
			}
		}
	}

	private static boolean kept(Path file) throws Exception {
		// Exact comparison, so any rewrite of the file counts as not kept.
		return read(file).equals("// kept\n");
	}

	@Test
	public void warnsOfRegisteredId() throws Exception {
		Files.createDirectories(SERVER);
		// Registers id 1001 under another name before any generation, so the generated ReqLogin
		// collides with it.
		Files.writeString(SERVER.resolve("message.xml"), "<messages><message id=\"1001\" name=\"OldLogin\" "
				+ "message=\"a.message.OldLoginMessage\" handler=\"a.handler.OldLoginHandler\"/></messages>");

		// An empty box list ticks nothing but still presses OK.
		Map<String, String> result = run("服务器Java", "");

		assertTrue(result.get("console").contains("消息编号：1001重复，消息名称:OldLogin,ReqLogin。"));
		String registry = read(SERVER.resolve("message.xml"));
		// The existing entry wins: OldLogin stays and ReqLogin is not added, while 1004 still
		// follows 1001.
		assertTrue(registry.contains("name=\"OldLogin\"") && !registry.contains("name=\"ReqLogin\""));
		assertTrue(registry.indexOf("id=\"1001\"") < registry.indexOf("id=\"1004\""));
		assertTrue(read(SERVER.resolve("com/game/server/MessagePool.java")).contains("a.message.OldLoginMessage.class"));
	}

	@Test
	public void startsOnlyOnMessageFileWithSettings() throws Exception {
		// Selecting the folder rather than a file opens no dialog. new int[0] is passed explicitly
		// because call takes Object varargs.
		Map<String, String> result = Workbench.call("run", "messages", Collections.singletonMap("服务器Java", ALL), new int[0]);
		assertEquals("", result.get("dialogs"));

		// Without the settings file, the handler only writes the file's full workspace path to the
		// console.
		Files.delete(Workbench.WORKSPACE.toPath().resolve("messages/genmessage.xml"));
		result = run("服务器Java", ALL);
		assertEquals("", result.get("dialogs"));
		assertTrue(result.get("console").contains("生成配置不存在:/messages/genmessage.xml"));
		assertEquals(List.of(), files(SERVER));
		assertEquals(List.of(), files(CLIENT));
	}
}
