package ${package}
{
	import flash.utils.Dictionary;
<#list catalogs as catalog>
	import ${catalog.message};
	import ${catalog.handler};
</#list>

	/**
	 * 消息池
	 */
	public class MessagePool
	{
		// 消息编号对应的消息类
		private var messages:Dictionary = new Dictionary();
		// 消息编号对应的处理类
		private var handlers:Dictionary = new Dictionary();

		public function MessagePool()
		{
<#list catalogs as catalog>
			// ${catalog.name}
			register(${catalog.id?c}, ${catalog.message}, ${catalog.handler});
</#list>
		}

		private function register(id:int, messageClass:Class, handlerClass:Class):void
		{
			messages[id] = messageClass;
			handlers[id] = handlerClass;
		}

		public function getMessage(id:int):Class
		{
			return messages[id];
		}

		public function getHandler(id:int):Class
		{
			return handlers[id];
		}
	}
}
