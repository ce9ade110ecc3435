<#-- 消息文件中的Java类型对应的AS3类型 -->
<#assign asTypes = {"byte": "int", "short": "int", "int": "int", "long": "Number", "float": "Number", "double": "Number", "boolean": "Boolean", "String": "String"}>
package ${package}.message
{
<#list imports as item>
	import ${item};
</#list>

	/**
	 * ${explain}
	 */
	public class ${className}Message
	{
		// 消息编号
		public static const ID:int = ${messageId?c};
<#list fields as field>
		// ${field.explain}
		private var _${field.name}:${asTypes[field.className]!field.className};
</#list>

		public function ${className}Message()
		{
		}
<#list fields as field>

		public function get ${field.name}():${asTypes[field.className]!field.className}
		{
			return _${field.name};
		}

		public function set ${field.name}(value:${asTypes[field.className]!field.className}):void
		{
			_${field.name} = value;
		}
</#list>
	}
}
