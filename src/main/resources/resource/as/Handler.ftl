package ${package}.handler
{
<#list imports as item>
	import ${item};
</#list>

	/**
	 * ${explain}
	 */
	public class ${className}Handler
	{
		// 处理${explain}
		public function action(message:${className}Message):void
		{
			// TODO 处理消息
		}
	}
}
