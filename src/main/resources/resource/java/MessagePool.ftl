package ${package};

import java.util.HashMap;

/**
 * 消息池
 */
public class MessagePool {

	// 消息编号对应的消息类
	private HashMap<Integer, Class<?>> messages = new HashMap<Integer, Class<?>>();
	// 消息编号对应的处理类
	private HashMap<Integer, Class<?>> handlers = new HashMap<Integer, Class<?>>();

	public MessagePool() {
<#list catalogs as catalog>
		// ${catalog.name}
		register(${catalog.id?c}, ${catalog.message}.class, ${catalog.handler}.class);
</#list>
	}

	private void register(int id, Class<?> messageClass, Class<?> handlerClass) {
		messages.put(id, messageClass);
		handlers.put(id, handlerClass);
	}

	public Class<?> getMessage(int id) {
		return messages.get(id);
	}

	public Class<?> getHandler(int id) {
		return handlers.get(id);
	}
}
